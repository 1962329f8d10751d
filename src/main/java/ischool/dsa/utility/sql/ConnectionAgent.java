package ischool.dsa.utility.sql;

import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.util.Calendar;

import org.w3c.dom.Element;

/**
* 連接代理類，提供管理連接的功能
* */
class ConnectionAgent {
    
    private Connection _connection;
    private boolean _used;
    private Object _getter;
    private Calendar _getTime;
    private String _name;

    public ConnectionAgent(Connection connection , String name){
        _connection = connection;
        _used = false;
        _name = name;
    }

    public void get(Object getter){
        _used = true;
        _getter = getter;
        _getTime = Calendar.getInstance();
    }

    public void release() {
        _used = false;
        _getTime = null;
        _getter = null;        
    }
    
    public void closeConnection() {
        release();
        ConnectionUtil.closeConnection(_connection);
    }

    public boolean isUsed(){
        return _used;
    }

    public String getGetter(){
        if(_used){
            return _getter.toString();
        }
        else{
            return "";
        }
    }

    public Calendar getGetTime(){
        if(_used){
            return _getTime;
        }
        else{
            return Calendar.getInstance();
        }
    }

    public Connection getConnection(){
        return _connection;
    }

    public String getName(){
        return _name;
    }

    public Element report(){
        Element e = XmlUtil.createElement("Connection");
        e.setAttribute("InUsed" , String.valueOf(isUsed()));
        e.setAttribute("Getter" , getGetter());
        Calendar c = getGetTime();
        Calendar now = Calendar.getInstance();
        String cstring = Converter.toDateString(c.getTime());
        e.setAttribute("GetTime" , cstring);
        long during = now.getTimeInMillis() - c.getTimeInMillis();
        e.setAttribute("During" , String.valueOf(during));
        e.setAttribute("Name" , getName());
        return e;
    }

}
