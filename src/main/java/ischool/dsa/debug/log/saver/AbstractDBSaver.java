/*
 * Writes Logger records as rows into a database table named log, over a JDBC connection and driver
 * name that a subclass supplies through setConnection in its initialize step. Each save first
 * makes sure the table exists, creating it with its columns and indexes when the builder for the
 * driver reports it missing. It then inserts every logger in one prepared-statement batch.
 * saveCompleted ends the cycle by closing the connection unless a subclass overrides it.
 */
package ischool.dsa.debug.log.saver;

import ischool.database.ColumnInfo;
import ischool.database.DBBuilderFactory;
import ischool.database.ICreateTableAgent;
import ischool.database.IDBBuilder;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.server.Server;
import ischool.dsa.utility.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDBSaver implements ILogSaver
{
    /**
     * Shared with subclasses so they can hand the same connection back to its owner when saving
     * completes.
     */
    protected Connection connection;
    /**
     * Name of the table already checked or created; starting empty makes the first save run the
     * existence check.
     */
    private String _currentTableName = "";
    protected String _driver;
    
    /**
     * Must be called before any save, since save uses both values; the driver name selects the
     * IDBBuilder for table checks and creation.
     */
    protected void setConnection(Connection connection, String driver)
    {
        this.connection = connection;
        this._driver = driver;
    }
    
    public void closeConnection()
    {
        ConnectionUtil.closeConnection(connection);
    }
    
    /**
     * Wraps the single record in a one-element list so both overloads share the batch path.
     */
    public void save(Logger logger) throws Exception
    {
        ArrayList<Logger> loggers = new ArrayList<Logger>();
        loggers.add(logger);
        save(loggers);
    }
    
    public void save(List<Logger> loggers) throws Exception
    {
        String tableName = genCurrentTableName();
        
        IDBBuilder db = DBBuilderFactory.newBuilder(_driver);
        
        String sql = "";
        
        // Since genCurrentTableName always returns log, this branch runs only on an instance's
        // first save, and later saves skip the lookup.
        if (!tableName.equals(_currentTableName))
        {
            if (!db.checkTableExists(connection, tableName))
                createLogTable(tableName, connection, db);
            
            _currentTableName = tableName;
        }
        
        // Column names are listed in the same order as the 18 parameter indexes set below; the
        // table name and identity are double-quoted as delimited identifiers.
        sql = new StringBuilder("INSERT INTO \"").append(_currentTableName).append("\" ")
                                               .append("(dsa_server_name,dsa_application_name,dsa_contract_name,dsa_service_name,user_info,client_info,server_info,\"identity\",dsrequest,dsresponse,process_log,process_time,exception,data_compressed,log_time,request_size, response_size, total_time) ")
                                               .append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);").toString();
        
        PreparedStatement ps = connection.prepareStatement(sql);
        
        for (Logger logger : loggers)
        {
            // The server name comes from Server.SERVER_NAME for every row, not from the logger.
            ps.setString(1, Server.SERVER_NAME);
            ps.setString(2, logger.getApplicationName());
            ps.setString(3, logger.getContractName());
            ps.setString(4, logger.getServiceName());
            ps.setString(5, logger.getUserInfo());
            ps.setString(6, logger.getClientInfo());
            ps.setString(7, logger.getServerInfo());
            ps.setString(8, logger.getIdentity());
            ps.setString(9, logger.getDSRequest());
            ps.setString(10, logger.getDSResponse());
            ps.setString(11, logger.getProcessLog());
            ps.setLong(12, logger.getProcessTime());
            ps.setString(13, logger.getException());
            ps.setBoolean(14, logger.isDataCompressed());
            ps.setTimestamp(15, logger.getLogTime());
            ps.setInt(16, logger.getRequestSize());
            ps.setInt(17, logger.getResponseSize());
            // Total spend time is narrowed to int by the cast before binding to total_time.
            ps.setInt(18, (int)logger.getTotalSpendTime());
            ps.addBatch();
        }
        
        // All rows are sent together; an empty list adds nothing to the batch.
        ps.executeBatch();
        
        ps.close();
    }
    
    private String genCurrentTableName()
    {
        // Log.* (AbstractDBLogManager) 只讀取 log 這一個資料表
        return "log";
    }
    
    /**
     * Defines an auto-increment id primary key plus one column per inserted field, with
     * request_size, response_size and total_time defaulting to 0 and data_compressed as a boolean
     * column.
     */
    private void createLogTable(String tableName, Connection connection, IDBBuilder db) throws SQLException
    {
        ICreateTableAgent agent = db.newCreateTableAgent();
        
        agent.setTableName(tableName);
        agent.addAutoIncrementColumn("id", true);
        agent.addColumn("dsa_server_name", Types.NVARCHAR, -1, false, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("dsa_application_name", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("dsa_contract_name", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("dsa_service_name", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("log_time", Types.TIMESTAMP, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("user_info", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("client_info", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("server_info", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("identity", Types.NVARCHAR, 100, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("dsrequest", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("request_size", Types.INTEGER, -1, true, "0");
        agent.addColumn("dsresponse", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("response_size", Types.INTEGER, -1, true, "0");
        agent.addColumn("process_log", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("process_time", Types.INTEGER, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addColumn("total_time", Types.INTEGER, -1, true, "0");
        agent.addColumn("exception", Types.NVARCHAR, -1, true, ColumnInfo.NO_DEFAULT_VALUE);
        agent.addBooleanColumn("data_compressed", true, false);
        
        agent.setPrimaryKey("id");
        
        try
        {
            agent.createToDB(connection);
            
            // Indexes are created only after the table exists: identity with no index type given,
            // log_time with btree.
            db.createIndex(connection, tableName, null, "identity");
            
            db.createIndex(connection, tableName, "btree", "log_time");
        }
        catch (SQLException ex)
        {
            // Prints the generated DDL and the stack trace, then rethrows so the calling save
            // fails too.
            System.out.println(agent.generateSQL());
            ex.printStackTrace();
            throw ex;
        }
    }
    
    @Override
    public void saveCompleted()
    {
        closeConnection();
    }
}
