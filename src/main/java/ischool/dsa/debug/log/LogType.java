package ischool.dsa.debug.log;

public enum LogType {
    Start,
    End,
    Internal,
    ServerError,
    ServiceError,
}
