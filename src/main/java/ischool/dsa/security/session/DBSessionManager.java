package ischool.dsa.security.session;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.session.schedule.SessionScheduler;
import ischool.dsa.server.Server;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.UserInfoHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.database.DBOperatorFactory;
import ischool.dsa.utility.database.IDBOperator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class DBSessionManager implements ISessionManager
{
    public static final int DEFAULT_TIMEOUT_MINUTES = 1500; //1500分鐘

    private int _timeout;
    private IContract _contract;

    public DBSessionManager(IContract contract, Element config)
    {
        _timeout = Converter.toInteger(XmlUtil.getElementText(config, "Timeout"), DEFAULT_TIMEOUT_MINUTES);
        _contract = contract;
    }
    
    public DBSessionManager(IContract contract, int timeout)
    {
        _timeout = timeout;
        _contract = contract;
    }    
    
    @Override
    public void addSession(IUserInfo user, Element securityToken, String sessionid) 
    {
        Connection connection = Server.getServerHandler().getServerConnection(
                getClass().getName() + ".addSession",
                Connection.TRANSACTION_READ_COMMITTED);
        String userInfoString = serializeToString(user);

        PreparedStatement ps = null;
        IDBOperator dbo = DBOperatorFactory.newInstance();
        String extString = dbo.getSessionExtendTimeoutString(_timeout);
        try 
        {
            String sql = "INSERT INTO session "
                    + "(server, application, contract, session_id, user_info, expired)"
                    + " values (?,?,?,?,?,(" + extString + "));";

            ps = connection.prepareStatement(sql);
          
            ps.setString(1, Server.SERVER_NAME);
            ps.setString(2, _contract.getApplicationName());
            ps.setString(3, _contract.getName());
            ps.setString(4, sessionid);
            ps.setString(5, userInfoString);
            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServerException(DSStatus.CredentialInvalid("建立 Session 時發生寫入資料庫錯誤(DBSessionManager)"), ex);
        }
        finally {
            ConnectionUtil.close(ps, null);
            Server.getServerHandler().closeServerConnection(connection);
        }        
            
    }
    @Override
    public String addSession(IUserInfo user, Element securityToken)
    {
        String sessionid = createSessionID();         
        addSession(user, securityToken, sessionid);
        return sessionid;
    }

    @Override
    public IUserInfo getSession(String sessionid) 
    {
        String userInfoString = null;
        Date expired = null;
        Date now = null;      
        IUserInfo user = null;
        
        Connection connection = Server.getServerHandler().getServerConnection(
                getClass().getName() + ".getSession",
                Connection.TRANSACTION_SERIALIZABLE);
        try 
        {
            try 
            {
                String sql = "SELECT *,current_timestamp as n FROM session " 
                        + "WHERE session_id=? and contract=? and application=?"
                        + " and server=?";
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setString(1, sessionid);
                ps.setString(2, _contract.getName());
                ps.setString(3, _contract.getApplicationName());
                ps.setString(4,Server.SERVER_NAME);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) 
                {
                    userInfoString = rs.getString("user_info");
                    expired = rs.getTimestamp("expired");           
                    now = rs.getTimestamp("n");           
                }
                rs.close();
                ps.close();
            } 
            catch (SQLException ex) 
            {
                Server.getServerHandler().onServerConnectionError(connection);
                throw new DSAServerException(DSStatus.CredentialInvalid("建立 Session 時發生查詢資料庫錯誤(DBSessionManager)"), ex);
            }

            if (userInfoString == null) 
            {
                throw new DSAServerException(DSStatus.SessionInvalid("SessionID doesn't exist."));
            }

            if(expired != null && expired.before(now))
            {
                invalidateSession(sessionid);
                throw new DSAServerException(DSStatus.SessionInvalid("SessionID invalid(DBSessionManager)。"));
            }

            user = deserializeFromString(userInfoString);
            SessionScheduler.onSessionVisited(sessionid, user, this);
        } 
        finally 
        {
            Server.getServerHandler().closeServerConnection(connection);
        }       
        
        if(!user.getAuthServerName().equals(Server.SERVER_NAME)){
            throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Server : "+user.getAuthServerName()));
        }
        
        if(!user.getAuthAppName().equals(_contract.getApplicationName())){
            throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Application  : "+user.getAuthAppName()));
        }
        
        if(!user.getAuthContractName().equals(_contract.getName())){
            throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Contract : "+user.getAuthContractName()));
        }        
        
        return UserInfoHelper.extendSessionExpired(user);
    }


    @Override
    public void invalidateSession(String sessionid) 
    {
        Connection connection = Server.getServerHandler().getServerConnection(
                getClass().getName() + ".invalidateSession");

        try {
            try {
                connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                connection.setAutoCommit(true);
                String sql = "DELETE FROM session WHERE session_id=?";
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setString(1, sessionid);
                ps.executeUpdate();
                ps.close();

                cleanExpiredSession(connection);
            } catch (SQLException ex) {
                Server.getServerHandler().onServerConnectionError(connection);
                throw new DSAServerException(DSStatus.CredentialInvalid("刪除  Session 時發生寫入資料庫錯誤(DBSessionManager)"), ex);
            }
        } finally {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }    
    
    @Override
    public int getTimeout()
    {
        return _timeout;
    }
    
    @Override
	public void extendSessionExpired(String sessionid) 
    {
        Connection connection = Server.getServerHandler().getServerConnection(
                getClass().getName() + ".extendSessionExpired");
        IDBOperator dbo = DBOperatorFactory.newInstance();
        try 
        {
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            connection.setAutoCommit(true);
            String sql = "UPDATE session SET expired=("
            		+ dbo.getSessionExtendTimeoutString(_timeout) 
            		+ ") WHERE session_id=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, sessionid);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException ex) 
        {
            Server.getServerHandler().onServerConnectionError(connection);    
        } 
        finally 
        {
            Server.getServerHandler().closeServerConnection(connection);                                            
        }
	}	
	
    @Override
    public void cleanExpiredSession() 
    {
        Connection con = Server.getServerHandler().getServerConnection(
                getClass().getName() + ".cleanExpiredSession");
        cleanExpiredSession(con);
        Server.getServerHandler().closeServerConnection(con);
    }

    private void cleanExpiredSession(Connection connection) 
    {
        try {
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            String sql = "delete from session where expired is not null and expired<current_timestamp";
            Statement st=connection.createStatement();
            st.executeUpdate(sql);
            st.close();
         }
         catch (SQLException ex) 
         {
                    Server.getServerHandler().onServerConnectionError(connection);
         }
    }   

    private synchronized String createSessionID() 
    {
        String sessionid=SessionManagerFactory.createSessionIDString();
        if(isSessionIDExists(sessionid)){
            return createSessionID();
        }
        return sessionid;
    }
    
    private boolean isSessionIDExists(String sessionid) 
    {
        Connection connection = Server.getServerHandler().getServerConnection(
                getClass().getName() + ".isSessionExists",
                Connection.TRANSACTION_SERIALIZABLE);

        boolean exists = false;
        
        try 
        {
            String sql = "SELECT count(*) as n FROM session WHERE session_id=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, sessionid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) 
            {
                exists = (rs.getInt(1) > 0);
            }
            rs.close();
            ps.close();
        } 
        catch (SQLException ex) 
        {
            Server.getServerHandler().onServerConnectionError(connection);
        }
        finally 
        {
            Server.getServerHandler().closeServerConnection(connection);
        }       
        
        return exists;
    }

    private String serializeToString(IUserInfo user) 
    {
        try 
        {
            return Converter.toBase64String(user);
        }
        catch (Exception ex)
        {
            throw new DSAServerException(DSStatus.CredentialInvalid("建立 Session 失敗(DBSessionManager)"), ex);
        }
    }

    private IUserInfo deserializeFromString(String userInfoString) 
    {
        try 
        {
            return Converter.fromBase64String(userInfoString, IUserInfo.class);
        } 
        catch (Exception ex) 
        {
            throw new DSAServerException(DSStatus.CredentialInvalid("處理 IUserInfo 失敗(DBSessionManager)"), ex);
        }
    }        
}
