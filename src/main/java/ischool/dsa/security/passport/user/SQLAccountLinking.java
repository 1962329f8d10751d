/*
 * Turns a passport's subject into user info by running two SQL queries taken from a provider
 * config element: a user query whose first row supplies the name, password and properties, and an
 * optional role query keyed by that name. Both queries share one connection from the contract,
 * which is opened at the start of getUserInfo and closed in its finally block. A missing user ends
 * in an access-denied error rather than an empty result.
 */
package ischool.dsa.security.passport.user;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.AuthenticLevel;
import ischool.dsa.security.IUserData;
import ischool.dsa.security.SimpleUserData;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 帳號查詢與角色查詢中的 '@UserName' 會以帳號名稱作為參數代入,
 * 帳號查詢結果中以 "Property_" 開頭的欄位會去掉此開頭後作為帳號屬性
 */
public class SQLAccountLinking implements IPassportAccountLinking{
    /**
     * Config element read on every getUserInfo call for its GetUserDataQuery and GetUserRoleQuery
     * children.
     */
    private Element _userProviderElement;
    
    public SQLAccountLinking(Element userProviderElement){
        _userProviderElement = userProviderElement;
    }
    
    @Override
    public IUserInfo getUserInfo(IContract contract, DSAPassport passport) {
        // Both queries are trimmed, so a blank GetUserRoleQuery element leaves an empty string and
        // the role lookup below is skipped.
        String userQuery = XmlUtil.getElementText(_userProviderElement, "GetUserDataQuery").trim();
        String roleQuery = XmlUtil.getElementText(_userProviderElement, "GetUserRoleQuery").trim();
        ResultSet rs;
        Connection conn = contract.newDefaultConnection();
        // UDT rewriting runs before the '@UserName' scan, so the placeholders are searched for in
        // the rewritten SQL.
        if(contract.allowUDT()){
            IDMLEngine dml = UDTFactory.createDML(conn);
            userQuery = dml.replaceSQL(userQuery);
            roleQuery = dml.replaceSQL(roleQuery);
        }
        try{
            if(userQuery.contains("@UserName")){
                // 每個 '@UserName' 都以參數代入帳號名稱
                int count = userQuery.split("@UserName", -1).length - 1;
                userQuery = userQuery.replace("@UserName", "?");
                PreparedStatement sqlStatement = conn.prepareStatement(userQuery);
                for (int i = 1; i <= count; i++) {
                    sqlStatement.setString(i, passport.getSubject());
                }
                rs = sqlStatement.executeQuery();
            }else{
                PreparedStatement sqlStatement = conn.prepareStatement(userQuery);
                rs = sqlStatement.executeQuery();
            }
            // An empty result gives null, which is swapped for the null user data so that the
            // exists() check alone decides access.
            IUserData user = createUserDataObject(rs);
            if (user == null) {
                user = SimpleUserData.getNullUserData();
            }
            if (!user.exists()) {
                throw new DSAServerException(DSStatus.AccessDeny("User doesn't exist : " + passport.getSubject()));
            } 
            UserInfo info = new UserInfo(contract, passport);
            Set<String> roles = new HashSet<>();
            if(!roleQuery.isEmpty()){
                // The role query is bound with the user name read from the user row, not with the
                // passport subject, and each row must carry a RoleName column; the set drops
                // duplicate role names.
                ResultSet resultRole =getRolesResultSet(user.getUserName(), conn, roleQuery);
                while(resultRole.next()){
                    roles.add(resultRole.getString("RoleName"));
                }
            }
            info.setUserName(user.getUserName());
            info.setAuthenticLevel(AuthenticLevel.Enhanced);
            info.addRoles(roles);
            info.setProperties(user.getProperties());
            // The requester IP is written after the copied properties, so it is the last property
            // set.
            info.setProperty("IPAddress", passport.getRequesterIP());
            return info;
        } catch (SQLException ex) {
            throw new DSAServerException(DSStatus.CredentialInvalid(ex.getMessage()));
        } finally {
            ConnectionUtil.closeConnection(conn);
        }
    }
    
    private synchronized ResultSet getRolesResultSet(String userName, Connection conn, String roleQuery) {
        String strRole = roleQuery;
        try {
            if (strRole.contains("@UserName")) {
                int count = strRole.split("@UserName", -1).length - 1;
                strRole = strRole.replace("@UserName", "?");
                PreparedStatement sqlStatement = conn.prepareStatement(strRole);
                for (int i = 1; i <= count; i++) {
                    sqlStatement.setString(i, userName);
                }
                return sqlStatement.executeQuery();
            } else {
                PreparedStatement sqlStatement = conn.prepareStatement(strRole);
                return sqlStatement.executeQuery();
            }
        } catch (SQLException ex) {
            throw new DSAServerException(
                    DSStatus.ApplicationUnavailable(
                            "Query Role Error. UserName：" + userName + "，SQL：" + strRole),
                    ex);
        }
    }
    
    /**
     * Reads only the first row. username and password are matched without regard to case, while
     * the Property_ prefix is case-sensitive; other columns are ignored. For example, a column
     * Property_Dept with value " IT " becomes property Dept = "IT". Returns null when there are no
     * rows.
     */
    private synchronized SimpleUserData createUserDataObject(ResultSet resultUser) throws SQLException {
        SimpleUserData user = null;
        if (resultUser.next()) {
            user = new SimpleUserData(true);
            ResultSetMetaData rsmd = resultUser.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
                try {
                    String columnName = rsmd.getColumnName(i);
                    String columnValue = resultUser.getString(i);
                    if (columnName.equalsIgnoreCase("username")) {
                        user.setUserName(columnValue);
                    } else if (columnName.equalsIgnoreCase("password")) {
                        user.setPassword(columnValue);
                    } else if (columnName.startsWith("Property_")){
                        columnName = columnName.replaceFirst("Property_", "");
                        // A null column value is stored as null, not trimmed.
                        if(columnValue != null){
                            columnValue = columnValue.trim();
                        }
                        user.setProperty(columnName, columnValue);
                    }
                } catch (SQLException ex) {
                    throw new DSAServerException(
                            DSStatus.UnhandledException("欄位總數 : " + rsmd.getColumnCount() + ", 索引值 : " + i),
                            ex);
                }
            }
            return user;
        } else {
            return user;
        }
    }
}
