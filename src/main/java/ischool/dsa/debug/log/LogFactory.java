package ischool.dsa.debug.log;

import ischool.dsa.debug.log.config.LogConfig;
import ischool.dsa.debug.log.manager.DBLogManager;
import ischool.dsa.debug.log.manager.ILogManager;
import ischool.dsa.debug.log.manager.NeighborDBLogManager;
import ischool.dsa.debug.log.manager.RemoteDBLogManager;
import ischool.dsa.debug.log.saver.DBLogSaver;
import ischool.dsa.debug.log.saver.ILogSaver;
import ischool.dsa.debug.log.saver.NeighborDBSaver;
import ischool.dsa.debug.log.saver.RemoteDBSaver;
import ischool.dsa.debug.log.saver.XmlFileLoggerSaver;
import ischool.dsa.server.Server;

import org.w3c.dom.Element;

public class LogFactory {

    public static synchronized ILogSaver createLogSaver() {

        LogConfig logConfig = Server.getServerHandler().getLogConfig();
        Element targetConfig = logConfig.getTargetConfig();
        if (targetConfig == null)
            return new DBLogSaver();

        String targetType = targetConfig.getAttribute("Type");

        if (targetType.equalsIgnoreCase("XmlFile")) {
            return new XmlFileLoggerSaver();

        } else if (targetType.equalsIgnoreCase("Database")) {
            return new DBLogSaver();

        } else if (targetType.equalsIgnoreCase("NeighborDB")) {
            return new NeighborDBSaver(targetConfig);

        } else if (targetType.equalsIgnoreCase("RemoteDB")) {
            return new RemoteDBSaver(targetConfig);

        } else {
            return new DBLogSaver();
        }

    }

    public static ILogManager createLogManager() {
        LogConfig logConfig = Server.getServerHandler().getLogConfig();
        Element targetConfig = logConfig.getTargetConfig();
        if (targetConfig == null)
            return new DBLogManager();

        String targetType = targetConfig.getAttribute("Type");

        if (targetType.equalsIgnoreCase("XmlFile")) {
            throw new UnsupportedOperationException();

        } else if (targetType.equalsIgnoreCase("Database")) {
            return new DBLogManager();

        } else if (targetType.equalsIgnoreCase("NeighborDB")) {
            return new NeighborDBLogManager(targetConfig);

        } else if (targetType.equalsIgnoreCase("RemoteDB")) {
            return new RemoteDBLogManager(targetConfig);
        } else {
            return new DBLogManager();
        }
    }
}
