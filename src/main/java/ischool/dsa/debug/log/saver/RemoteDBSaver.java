package ischool.dsa.debug.log.saver;

import ischool.dsa.debug.log.Logger;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Element;

public class RemoteDBSaver extends AbstractDBSaver
{
    private Element _config;
    private String _dburl;
    
    public RemoteDBSaver(Element config)
    {
        this._config = config;
    }
    
    @Override
    public void initialize()
    {
        String driver = XmlUtil.getElementText(_config, "Driver");
        _dburl = XmlUtil.getElementText(_config, "URL");
        Connection connection = ConnectionUtil.createConnection(_config, "someone@example.com");
        super.setConnection(connection, driver);
    }

    @Override
    public void save(Logger logger) throws Exception
    {
        super.save(logger);
    }

    @Override
    public void save(List<Logger> logs) throws Exception
    {
        super.save(logs);
    }

    @Override
    public String getInformation()
    {
        return _dburl;
    }

}
