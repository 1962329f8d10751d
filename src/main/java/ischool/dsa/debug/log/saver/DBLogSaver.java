/*
 * Logs into the server's own database: initialize borrows the server handler's connection and
 * driver, and saveCompleted returns that connection to the handler instead of closing it directly.
 */
package ischool.dsa.debug.log.saver;

import ischool.dsa.debug.log.Logger;
import ischool.dsa.server.Server;
import ischool.dsa.server.handler.IServerHandler;
import ischool.dsa.utility.XmlUtil;

import java.util.List;

import org.w3c.dom.Element;

public class DBLogSaver extends AbstractDBSaver
{
    
    @Override
    public void initialize()
    {
        // 取得可用的 server connection
        
        IServerHandler sh = Server.getServerHandler();
        
        // The connection is requested under this class's name.
        super.setConnection(sh.getServerConnection(getClass().getName()), sh.getServerConnectionDriver());
        
    }

    @Override
    public void save(Logger log) throws Exception
    {
        super.save(log);
    }

    @Override
    public void save(List<Logger> logs) throws Exception
    {
        super.save(logs);
    }

    @Override
    public String getInformation()
    {
        // Reports the URL text of the server connection element.
        Element e = Server.getServerHandler().getServerConnectionElement();
        
        return XmlUtil.getElementText(e, "URL");
    }

    @Override
    public void saveCompleted()
    {
        Server.getServerHandler().closeServerConnection(connection);
    }
    
}
