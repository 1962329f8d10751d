/*
 * Maps a configured extender type to an IUserInfoExtender instance.
 */
package ischool.dsa.security.processor.extend;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

public class UserInfoExtenderFactory {
    /**
     * "sql" is matched regardless of case; any other type is loaded as a class name, and any
     * failure is reported as InvalidConfigFile.
     */
    public static IUserInfoExtender createInstance(String type){
        if(type.equalsIgnoreCase("sql"))
        {
            return new SQLExtender();
        }
        try {
            return (IUserInfoExtender) Server.classForName(type).newInstance();
        } catch (Exception ex) {
            throw new DSAServerException(DSStatus.InvalidConfigFile("UserInfoExtender Error : " + type), ex);
        }
    }
}
