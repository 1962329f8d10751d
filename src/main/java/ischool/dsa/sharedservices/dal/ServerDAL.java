package ischool.dsa.sharedservices.dal;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.ApplicationEntity;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceApplication;
import ischool.dsa.sharedservices.SharedServiceContract;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class ServerDAL {
    public static HashMap<String, SharedServiceApplication> getApplications(Connection connection) throws SQLException{

        String cmdtext = "select application.* from application inner join server on server.id=application.ref_server_id where server.name=?";
        PreparedStatement statement = connection.prepareStatement(cmdtext);
        statement.setString(1 , Server.SERVER_NAME);

        ResultSet rs = statement.executeQuery();

        HashMap<String, SharedServiceApplication> apps = new HashMap<String, SharedServiceApplication>();

        while (rs.next()){
            int id = rs.getInt("id");
            String name = rs.getString("name");
            String config = rs.getString("config");
            String resource = rs.getString("resource");
            String updateInfo = rs.getString("update_info");
            boolean enabled = rs.getBoolean("enabled");
            Date d = rs.getDate("expired_date");
            java.util.Date expiredDate = Converter.toSqlDate(d);
            
            SharedServiceApplication app = new SharedServiceApplication(id, name, config, resource, updateInfo, enabled, expiredDate);

            apps.put(app.getName(), app);
        }

        return apps;
    }

    public static List<ApplicationEntity> getAppEntities(Connection connection) throws SQLException{

        PreparedStatement statement = connection.prepareStatement("select application.* from application inner join server on server.id=application.ref_server_id where server.name=?");
        statement.setString(1 , Server.SERVER_NAME);

        ResultSet rs = statement.executeQuery();

        ArrayList<ApplicationEntity> apps = new  ArrayList<ApplicationEntity>();

        while (rs.next()){
            String id = rs.getString("id");
            String name = rs.getString("name");
            String config = rs.getString("config");
            String resource = rs.getString("resource");
            String updateInfo = rs.getString("update_info");
            boolean enabled = rs.getBoolean("enabled");
            Date d = rs.getDate("expired_date");
            java.util.Date expiredDate = Converter.toDate(d);
            
            ApplicationEntity app = new ApplicationEntity(name, resource, config, updateInfo,enabled, expiredDate);
            app.setTag(id);
            apps.add(app);
        }

        return apps;
    }

    public static List<SharedServiceContract> getContracts(Connection connection) throws SQLException{
        String sql =  "select contract.* from contract inner join application on contract.ref_application_id=application.id inner join server on server.id=application.ref_server_id where server.name=? and application.name=?";

        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setString(1, Server.SERVER_NAME);
        statement.setString(2, "shared");

        ResultSet rs = statement.executeQuery();

        ArrayList<SharedServiceContract> list = new ArrayList<SharedServiceContract>();

        while (rs.next()){
            int id = rs.getInt("id");
            String name = rs.getString("name");
            String updateInfo = rs.getString("update_info");
            String config = rs.getString("config");
            String resource = rs.getString("resource");
            boolean defaultContract = rs.getBoolean("app_default");
            boolean enabled = rs.getBoolean("enabled");

            SharedServiceContract contract = new SharedServiceContract(id, name,updateInfo, config, resource, defaultContract, enabled);

            list.add(contract);
        }

        return list;
    }

    public static String getServerUpdateInfo(String serverName) throws SQLException{

        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.getServerUpdateInfo");

        String updateInfo = "nothing";

        try {


            PreparedStatement ps = connection.prepareStatement("select update_info from server where name=?");
            ps.setString(1, serverName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                updateInfo = rs.getString("update_info");
            }
            ps.close();
        } catch (SQLException ex) {
            Server.getServerHandler().onServerConnectionError(connection);
            throw ex;
        } finally {
            Server.getServerHandler().closeServerConnection(connection);
        }


        return updateInfo;
    }

    public static String getContractLastUpdate(Connection connection, int contractID) throws SQLException{
        String sql = "select update_info from contract where id=?";
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.setInt(1, contractID);

        String lastUpdate = null;
        ResultSet rs = ps.executeQuery();
        if(rs.next()){
            lastUpdate = rs.getString("update_info");
        }
        
        ps.close();

        return lastUpdate;
    }

    public static String getAppLastUpdate(Connection connection, int appid) throws SQLException{
        String sql = "select update_info from application where id=?";
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.setInt(1, appid);

        String lastUpdate = null;
        ResultSet rs = ps.executeQuery();
        if(rs.next()){
            lastUpdate = rs.getString("update_info");
        }
        ps.close();

        return lastUpdate;
    }

    public static void createApplication( String serverName, String appName,Element config, Element resource, Connection connection ){
        int serverID = getServerID(serverName, connection);
        String configStr = "<Config />";
        String resourceStr = "<Resources/>";
        if(config != null ){
            configStr = XmlHelper.convertToString(config);
        }
        if(resource != null ){
            resourceStr = XmlHelper.convertToString(resource);
        }
       
        try{
            String sql = "insert into application(name,ref_server_id,resource,config,update_info) values(?,?,?,?,current_timestamp)";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, appName);
            ps.setInt(2, serverID);
            ps.setString(3, resourceStr);
            ps.setString(4, configStr);

            ps.executeUpdate();
            ps.close();
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.createApplication", "", "Create Application occured a SQLException.", ex);
        }
    }

    public static int getServerID(String serverName, Connection connection){
        int id = -1;

        try{
            String sql = "select id from server where name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, serverName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                id = rs.getInt("id");
            }

            rs.close();
            ps.close();
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.getServerID", "", "Get Server ID occured a SQLException.", ex);
        }

        if (id == -1)
            throw new DSAServiceException("ServerDAL.getServerID", "", "Server Not Exist :" + serverName );

        return id;
    }

    public static int getSharedContractID(String serverName, String contractName, Connection connection){
        int id = -1;

        try{
            String sql = "select contract.id from contract inner join application on contract.ref_application_id=application.id inner join server on application.ref_server_id=server.id where contract.name=? and application.name=? and server.name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, contractName);
            ps.setString(2, "shared");
            ps.setString(3, serverName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                id = rs.getInt("id");
            }

            rs.close();
            ps.close();
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.getSharedContractID", "", "Get Shared Contract ID occured a SQLException.", ex);
        }

        if (id == -1)
            throw new DSAServiceException("ServerDAL.getSharedContractID", "", "Contract Not Exist :" + contractName );

        return id;
    }

    public static int getApplicationID(String serverName, String appName, Connection connection){
        int id = -1;

        try{
            String sql = "select application.id from application inner join server on application.ref_server_id=server.id where application.name=? and server.name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, appName);
            ps.setString(2, serverName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                id = rs.getInt("id");
            }

            rs.close();
            ps.close();
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.getApplicationID", "", "Get Application ID occured a SQLException.", ex);
        }

        if (id == -1)
            throw new DSAServiceException("ServerDAL.getApplicationID", "", "Application Not Exist :" + appName );

        return id;
    }

    public static int getContractID(String serverName, String appName,  String contractName, Connection connection){
        int id = -1;

        try{
            String sql = "select contract.id from contract inner join application on application.id=contract.ref_application_id inner join server on application.ref_server_id=server.id where contract.name=? and application.name=? and server.name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, contractName);
            ps.setString(2, appName);
            ps.setString(3, serverName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                id = rs.getInt("id");
            }

            rs.close();
            ps.close();
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.getContractID", "", "Get Contract ID occured a SQLException.", ex);
        }

        if (id == -1)
            throw new DSAServiceException("ServerDAL.getContractID", "", "Contract Not Exist :" + contractName );

        return id;
    }

    public static void removeApplication(String serverName, String appName, Connection connection){
        int serverid = ServerDAL.getServerID(serverName, connection);

        try{
            String sql = "delete from application where name=? and ref_server_id=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, appName);
            ps.setInt(2, serverid);

            ps.executeUpdate();
            ps.close();

            // remove app params.
            sql = "delete from application_params where application_name=? and ref_server_id=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, appName);
            ps.setInt(2, serverid);
            ps.executeUpdate();
            ps.close();

        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.removeApplication", "", "Remove Application occured a SQLException.", ex);
        }
    }

    public static void renewUpdateInfo(Connection connection){

        try{
            // server
            String sql = "update server set update_info=current_timestamp where name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, Server.SERVER_NAME);
            ps.executeUpdate();
            ps.close();

            // applications
            sql = "update application set update_info=current_timestamp where ref_server_id in (select id from server where name=?)";
            ps = connection.prepareStatement(sql);
            ps.setString(1, Server.SERVER_NAME);
            ps.executeUpdate();
            ps.close();

            // contracts
            sql = "update contract set update_info=current_timestamp where ref_application_id in (select application.id from application inner join server on application.ref_server_id=server.id where server.name=?)";
            ps = connection.prepareStatement(sql);
            ps.setString(1, Server.SERVER_NAME);
            ps.executeUpdate();
            ps.close();

        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.renewUpdateInfo", "", "Renew Server Update Information occured a SQLException.", ex);
        }
    }

    // update update_info
    public static void renewAppUpdateInfo( String appName, Connection connection){
        int serverid = ServerDAL.getServerID(Server.SERVER_NAME, connection);
        try{
            // application
            String sql = "update application set update_info=current_timestamp where name=? and ref_server_id=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, appName);
            ps.setInt(2, serverid);
            ps.executeUpdate();
            ps.close();

            // contracts
            sql = "update contract set update_info=current_timestamp where ref_application_id in (select id from application where name=? and ref_server_id=?)";
            ps = connection.prepareStatement(sql);
            ps.setString(1, appName);
            ps.setInt(2, serverid);
            ps.executeUpdate();
            ps.close();

        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.renewAppUpdateInfo", "", "Renew Application Update Information occured a SQLException.", ex);
        }
    }

    public static void renewContractUpdateInfo( String appName, String contractName, Connection connection){
        int contractid = ServerDAL.getContractID(Server.SERVER_NAME, appName, contractName, connection);
        try{
            // contract
            String sql = "update contract set update_info=current_timestamp where id=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, contractid);
            ps.executeUpdate();
            ps.close();
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.renewContractUpdateInfo", "", "renewContractUpdateInfo occured a SQLException.", ex);
        }
    }

    public static void renameApplication(String oldName, String newName, Connection connection){
        int serverid = ServerDAL.getServerID(Server.SERVER_NAME,  connection);

        try{
            // table: application
            String sql = "update application set name=? where ref_server_id=? and name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, newName);
            ps.setInt(2, serverid);
            ps.setString(3, oldName);
            ps.executeUpdate();
            ps.close();

            // table: application_params
            sql = "update application_params set application_name=? where ref_server_id=? and application_name=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, newName);
            ps.setInt(2, serverid);
            ps.setString(3, oldName);
            ps.executeUpdate();
            ps.close();

        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.renameApplication", "", "Rename Application occured a SQLException.", ex);
        }
    }


    public static void setAppParams(String appName, AppParamMap params, Connection connection){
        int serverid = ServerDAL.getServerID(Server.SERVER_NAME, connection);

        try{
            // remove old appParams
            String sql = "delete from application_params where ref_server_id=? and application_name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, serverid);
            ps.setString(2, appName);
            ps.executeUpdate();
            ps.close();

            // add params
            sql = "insert into application_params (ref_server_id, application_name, param_name, param_value ) values (?,?,?,?);";
            ps = connection.prepareStatement(sql);
            for(String paramName: params.keySet()){
                String paramValue = params.get(paramName);
                ps.setInt(1, serverid);
                ps.setString(2, appName);
                ps.setString(3, paramName);
                ps.setString(4, paramValue);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();

        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.setAppParams", "", "Set Application Params occured a SQLException.", ex);
        }
    }

    public static AppParamMap getAppParams(String appName, Connection connection){
        int serverid = ServerDAL.getServerID(Server.SERVER_NAME, connection);

        AppParamMap map = new AppParamMap(appName);

        try{
            // read params
            String sql = "select * from application_params where ref_server_id=? and application_name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, serverid);
            ps.setString(2, appName);

            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                String name = rs.getString("param_name");
                String value = rs.getString("param_value");
                map.put(name, value);
            }
            rs.close();
            ps.close();

            return map;
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.getAppParams", "", "Get Application Params occured a SQLException.", ex);
        }
    }

    public static HashMap<String, AppParamMap> getAppParams(Connection connection){
        int serverid = ServerDAL.getServerID(Server.SERVER_NAME, connection);

        HashMap<String, AppParamMap> maps = new HashMap<String, AppParamMap>();

        try{
            // read params of all applications
            String sql = "select * from application_params where ref_server_id=? order by  application_name";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, serverid);

            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                String appName = rs.getString("application_name");
                String name = rs.getString("param_name");
                String value = rs.getString("param_value");

                if(!maps.containsKey(appName)){
                    maps.put(appName, new AppParamMap(appName));
                }

                AppParamMap map = maps.get(appName);
                map.put(name, value);
            }
            rs.close();
            ps.close();

            return maps;
        }catch(SQLException ex){
            throw new DSAServiceException("ServerDAL.getAppParams", "", "Get Application Params occured a SQLException.", ex);
        }
    }

    public static void cloneApplication(String from, String to){
        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.cloneApplication");
        try{
            int serverid = ServerDAL.getServerID(Server.SERVER_NAME, connection);
            
            String sql = "INSERT INTO application (ref_server_id,name,config,resource,update_info,enabled) SELECT ref_server_id,?,config,resource,update_info,enabled FROM application WHERE name=? and ref_server_id=?;";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, to);
            ps.setString(2, from);
            ps.setInt(3,serverid);
            
            ps.executeUpdate();
            ps.close();
            
            AppParamMap map = ServerDAL.getAppParams(from, connection);
            ServerDAL.setAppParams(to, map, connection);
            
        }catch (SQLException ex) {
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServiceException("ServerDAL.cloneApplication", "", "Clone Application occured a SQLException." , ex);
            
        }finally {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }
    
    public static void syncApplicationSetup(String from){
        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.syncApplicationSetup");
        try{
            int serverid = ServerDAL.getServerID(Server.SERVER_NAME, connection);
            
            String sql  = "select resource,config from application where ref_server_id=? and name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, serverid);
            ps.setString(2, from);

            ResultSet rs = ps.executeQuery();
            if(!rs.next()){
                throw new DSAServiceException("ServerDAL.syncApplicationSetup", "", "From Application doesn't exist : " + from );
            }
            String config = rs.getString("config");
            String resource = rs.getString("resource");
            rs.close();
            ps.close();
            
            sql  = "UPDATE application SET resource=?, config=? WHERE ref_server_id=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, resource);
            ps.setString(2, config);
            ps.setInt(3, serverid);
            ps.executeUpdate();
            ps.close();
            
            
            
        }catch (SQLException ex) {
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServiceException("ServerDAL.syncApplicationSetup", "", "Clone Application occured a SQLException." , ex);
            
        }finally {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }

    public static void resetConfiguration(){
        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.resetConfiguration");
        try{
            // server
            String sql = "update server set configuration=null where name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, Server.SERVER_NAME);
            ps.executeUpdate();
            ps.close();
        }catch(SQLException ex){
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServiceException("ServerDAL.resetConfiguration", "", "Reset Server Configuration occured a SQLException.", ex);
        }
        finally{
            Server.getServerHandler().closeServerConnection(connection);
        }
    }
    
      public static void saveConfiguration (Element serverXml){
        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.saveConfiguration");
        String config = XmlHelper.convertToString(serverXml, true);
        try{
            // server
            String sql = "update server set configuration=? where name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, config);
            ps.setString(2, Server.SERVER_NAME);
            ps.executeUpdate();
            ps.close();
        }catch(SQLException ex){
              Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServiceException("ServerDAL.resetConfiguration", "", "Set Server Configuration occured a SQLException.", ex);
        }
        finally{
            Server.getServerHandler().closeServerConnection(connection);
        }
    }
    
    public static Element getConfiguration(){

        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.getConfiguration", Connection.TRANSACTION_SERIALIZABLE);
        String configString = "";
        
        try{
            // server
            String sql = "select \"configuration\" from \"server\" where \"name\"=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, Server.SERVER_NAME);
            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                configString= rs.getString("configuration");
            }
            rs.close();
            ps.close();
        }catch(SQLException ex){
          Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServiceException("ServerDAL.resetConfiguration", "", "Get Server Configuration occured a SQLException.", ex);
        }finally {
          Server.getServerHandler().closeServerConnection(connection);
        }
        
        if(configString == null) return null;
        if(configString.isEmpty()) return null;
        
        Element config = null;

        try{
            config = XmlHelper.parseXml(configString);
        }catch(Exception ex){
            throw new DSAServiceException("ServerDAL.resetConfiguration", "", "Get Server Configuration parse config content error.", ex);
        }
        
        if (config != null){
            return config;
        }
        
        throw new DSAServiceException("ServerDAL.resetConfiguration", "", "Get Server Configuration parse config content error.");
    }

    // update config
    public static void initialize( Element serverXml ){
        String serverName = serverXml.getAttribute("Name");

        Connection connection = Server.getServerHandler().getServerConnection("ServerDAL.initialized");
        try{
            int id = -1;
            String config = null;

            String sql = "select id,configuration from server where name=?";
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, serverName);

            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                id = rs.getInt("id");
                config = rs.getString("configuration");
            }

            rs.close();
            ps.close();

            String serverXmlString = XmlHelper.convertToString(serverXml);

            // 沒有的就新增
            if (id == -1 ){
                sql = "insert into server (name,update_info,configuration) values (?,current_timestamp,?)";
                ps = connection.prepareStatement(sql);
                ps.setString(1, serverName);
                ps.setString(2, serverXmlString);
                ps.executeUpdate();
                ps.close();
            }
            // 有的話，如果config沒資料就update
            else if (config == null){
                sql = "update server set configuration=? where name=?";
                ps = connection.prepareStatement(sql);
                ps.setString(1, serverXmlString);
                ps.setString(2, serverName);
                ps.executeUpdate();
                ps.close();
            }

        }catch(SQLException ex){
            Server.getServerHandler().onServerConnectionError(connection);
            throw new DSAServiceException("ServerDAL.serverXmlString", "", "Initialize Server occured a SQLException.", ex);

        }
        finally{
            Server.getServerHandler().closeServerConnection(connection);
        }
    }
}
