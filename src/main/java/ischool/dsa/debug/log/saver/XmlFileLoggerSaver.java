package ischool.dsa.debug.log.saver;

import ischool.dsa.debug.log.Log;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.server.Server;
import ischool.dsa.utility.Path;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;

public class XmlFileLoggerSaver implements ILogSaver
{
    private Element _logElement;

    @Override
    public void initialize()
    {
    }

    @Override
    public void saveCompleted()
    {
    }

    @Override
    public String getInformation()
    {
        return "XmlFile";
    }

    @Override
    public void save(Logger logger) throws Exception
    {
        if (logger.getUserInfo() == null)
            return;
        
        _logElement = XmlUtil.createElement("Logger");
        
        addProperty("Identity", logger.getIdentity());
        addProperty("Application", logger.getApplicationName());
        addProperty("Contract", logger.getContractName());
        addProperty("Service", logger.getServiceName());
        addProperty("UserInfo", logger.getUserInfo());
        addProperty("ClientInfo", logger.getClientInfo());
        addProperty("ServerInfo", logger.getServerInfo());
        
        // 記錄 Process 的部分
        
        Element processElement = addProperty("Process");
        long firstTS = -1;
        long lastTS = -1;
        
        for (Log log : logger)
        {
            if (firstTS == -1)
            {
                firstTS = log.getTimestamp();
                lastTS = firstTS;
            }
            
            Element logElement= XmlUtil.addElement(processElement, "Log", log.getDescription());
            logElement.setAttribute("Type", log.getLogType().toString());
            logElement.setAttribute("Time", log.getTime().toString());
            long stepSpend = log.getTimestamp() - lastTS;
            long totalSpend = log.getTimestamp() - firstTS;
            logElement.setAttribute("StepSpend", String.valueOf(stepSpend));
            logElement.setAttribute("TotalSpend", String.valueOf(totalSpend));
            
            lastTS = log.getTimestamp();
        }
        
        // 寫到檔案中
        
        String filename = Path.combine(Server.SERVER_ROOT, logger.getIdentity() + ".xml");
        
        File logFile = new File(filename);
        
        XmlHelper.serialXmlTo(_logElement, logFile, true);
    }

    @Override
    public void save(List<Logger> logs) throws Exception
    {
        for(Logger log : logs)
            save(log);
    }
    
    private Element addProperty(String propertyName)
    {
        return addProperty(propertyName, "");
    }
    
    private Element addProperty(String propertyName, String value)
    {
        return addProperty(propertyName, value, false);
    }
    
    private Element addProperty(String propertyName, String value, boolean xmlContent)
    {
        Element propElement = XmlUtil.addElement(_logElement, "Property");
        propElement.setAttribute("Name", propertyName);
        if (value == null) value = "";
        if (!value.isEmpty())
        {
            if (xmlContent)
            {
                Element contentElement = XmlHelper.parseXml(value);
                XmlUtil.appendElement(propElement, contentElement);
            }
            else
                propElement.setTextContent(value);
        }
        return propElement;
    }

}
