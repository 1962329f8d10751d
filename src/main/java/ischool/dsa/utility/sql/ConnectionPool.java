/*
 * Hands out a bounded number of JDBC connections, creating them lazily up to a maximum and reusing
 * returned ones. A semaphore with one permit per allowed connection limits concurrent checkouts,
 * while the list of agents and the idle queue change only under a lock on the idle queue. Every
 * successful getConnection needs exactly one returnConnection or reportBadConnection, because each
 * of those gives the permit back.
 */
package ischool.dsa.utility.sql;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.ConnectionParam;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.w3c.dom.Element;

/**
* 連接池
* */
public class ConnectionPool {
    
    /**
     * Every live connection's agent, whether idle or checked out; its size is what is compared
     * against _maxCount.
     */
    private ArrayList<ConnectionAgent> _pools;
    private Queue<Connection> _availablePool;
    private Semaphore _sync;
    private ConnectionParam _param;
    private int _maxCount;
    /**
     * Counter used to name new agents; it is not unique once it wraps.
     */
    private int _currentNameNumber = 0;

    public ConnectionPool(String driver, String url, String username, String password, String crypto, String cryptoKey, int maxCount){
        ConnectionParam param = new ConnectionParam(driver, url, username, password , crypto , cryptoKey);
        init(param , maxCount);
    }

    public ConnectionPool(ConnectionParam param, int maxCount){
        init(param , maxCount);
    }

    private void init(ConnectionParam param , int maxCount){
        _maxCount = maxCount;
        
        // A zero or negative maximum is raised to one, so the semaphore always has at least one
        // permit.
        if(_maxCount < 1) {_maxCount = 1; }
        
        _param = param;
        _pools = new ArrayList<ConnectionAgent>();        
        _availablePool = new LinkedBlockingQueue<Connection>();
        _sync = new Semaphore(_maxCount);
    }

    /**
    * 根據事務隔離的特徵，取出指定的連接
    * 效果同JDBC方式，設定隔離性質時，會在Connection中設定
    * */
    public Connection getConnection(Object getter , int transactionLevel){
        //read uncommit = 1
        //read commited = 2
        //repeated read = 4
        //serialization = 8
        Connection connection = getConnection(getter);    
        try{
         // A closed connection is dropped, which frees its permit and slot, and the call then
         // retries for a fresh one.
         if(connection.isClosed()){
             reportBadConnection(connection);
            return getConnection(getter , transactionLevel);    
         }
         else{
            connection.setTransactionIsolation(transactionLevel);
            return connection;
         }         
        }
        catch(SQLException ex){
            // The connection is reported as bad before the exception is wrapped, so the caller
            // must not return or report it again.
            reportBadConnection(connection);
            throw new DSAServerException(DSStatus.UnhandledException("setTransactionIsolation occured an exception.") , ex);
        }        
    }

    /**
    * 提供一個連接，並指名取得者
    * */
    public Connection getConnection(Object getter){

        try{
            // Blocks until fewer than _maxCount connections are checked out.
            _sync.acquire();
        }
        catch(InterruptedException ex){

        }  

        Connection connection;
        ConnectionAgent a;

        synchronized(_availablePool){
            // A new connection is opened only when none are idle and the pool is below its
            // maximum.
            if(_availablePool.isEmpty() && _pools.size() < _maxCount){
                Connection newConnection;
                try{
                    newConnection = ConnectionUtil.createConnection(_param);
                }catch(RuntimeException ex){
                    // Gives the permit back, since no connection reaches the caller.
                    _sync.release();
                    throw ex;
                }
                
                _currentNameNumber++;
                // With 1000 the next value is 1001, which is reset to 0, so names run 1 to 1000
                // and then 0.
                if(_currentNameNumber > 1000){
                    _currentNameNumber = 0;
                }
                ConnectionAgent agent = new ConnectionAgent(newConnection , String.valueOf(_currentNameNumber));
                _pools.add(agent);
                _availablePool.offer(newConnection);
            }
            //如果池是空，表示所有的連接都在使用中
            connection = _availablePool.poll();
            // The agent records which getter holds the connection.
            a = find(connection);
            if(a != null){
                a.get(getter);
            } 
        } 
        
        return connection;
    }
    
    public boolean returnConnection(Connection connection){

        ConnectionAgent a;
        
        synchronized(_availablePool){            
       
            a = find(connection);
            
            // Connections this pool does not track are refused without releasing a permit.
            if(a == null){
                return false;
            }
            
            try{
                _availablePool.add(connection);
                a.release();
            }finally{
                // Runs even if re-queuing or the agent release throws, so the permit count stays
                // in step.
                _sync.release();
            }
        }
        
        return true;
    }

    /**
    * 回報此連接是一個壞連接，需要刪除
    * */
    public void reportBadConnection(Connection connection){
        ConnectionAgent a;
        
        try{       
        
            synchronized(_availablePool){
            
                a = find(connection);

                if(a != null){
                    a.closeConnection();
                    // Removing the agent frees a slot, so a later getConnection can open a
                    // replacement.
                    _pools.remove(a);
                }
            }
        }        
        finally{
            // The permit is released even when the connection is unknown.
            _sync.release();
        }
    }

    /**
    * 釋放所有的連接資源
    * */
    public synchronized void release() {
        
        for(ConnectionAgent connection : _pools){
            connection.closeConnection();
        }
        
        _pools.clear();
        _availablePool.clear();
        // Draining and then releasing _maxCount resets the permits to exactly the maximum, however
        // many were taken.
        _sync.drainPermits();
        _sync.release(_maxCount);
    }

    public synchronized Element report(){
        Element e = XmlUtil.createElement("Pool");
        e.setAttribute("Count" , String.valueOf(_pools.size()));
        e.setAttribute("MaxCount" , String.valueOf(_maxCount));
        String cstring = Converter.toDateString(Calendar.getInstance().getTime());
        e.setAttribute("Now" , cstring);
        for(ConnectionAgent agent : _pools){
            XmlUtil.appendElement(e , agent.report());
        }
        return e;
    }

    private ConnectionAgent find(Connection connection){
        for(ConnectionAgent agent : _pools){
            // Matches by reference identity, not equals.
            if(agent.getConnection() == connection)
                return agent;
        }

        return null;
    }
}
