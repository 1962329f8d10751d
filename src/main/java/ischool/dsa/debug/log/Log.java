package ischool.dsa.debug.log;

import java.util.Calendar;
import java.util.Date;

public class Log {

    // 紀錄目前時間戳
    private Date _date = Calendar.getInstance().getTime();
    private String _description;
    private LogType _type;

    public Log(LogType type, String description) {
        _description = description;
        _type = type;
    }

    public long getTimestamp() {
        return _date.getTime();
    }

    public Date getTime() {
        return _date;
    }

    public String getDescription() {
        return _description;
    }

    public LogType getLogType() {
        return _type;
    }

}
