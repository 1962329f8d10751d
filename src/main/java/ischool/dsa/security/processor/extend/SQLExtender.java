/*
 * Adds user properties from a SQL query whose '@@' placeholders are filled from the user's name
 * and existing properties. The placeholders are turned into bound parameters before the statement
 * is prepared, and the connection is closed in every case.
 */
package ischool.dsa.security.processor.extend;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.SqlHelper;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 以 SQL 查詢擴充使用者屬性,
 * 查詢結果第一列的每個欄位名稱與值會加入使用者屬性
 */
public class SQLExtender implements IUserInfoExtender {

    @Override
    public IUserInfo extend(IUserInfo user, IContract contract, Element config) {
        Connection connection = contract.newDefaultConnection();
        // The whole text content of the config element is the SQL.
        String sql = config.getTextContent();
        if (contract.allowUDT()) {
            sql = UDTFactory.createDML(connection).replaceSQL(sql);
        }

        List<String> params = new ArrayList<>();
        // Binding happens before SqlHelper.trim, and params holds the values in placeholder order
        // to match the '?' marks.
        sql = bindPlaceholders(sql, user, params);

        sql = SqlHelper.trim(sql);
        try {
            PreparedStatement st = connection.prepareStatement(sql);
            for (int p = 0; p < params.size(); p++) {
                st.setString(p + 1, params.get(p));
            }
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                // Only the first row is used, and each column overwrites any property of the same
                // name; the "" + concatenation turns a null value into the string "null".
                for (int i = 1 ; i <= rs.getMetaData().getColumnCount() ; i++)
                {
                    String name = "" + rs.getMetaData().getColumnName(i);
                    String value = "" + rs.getString(i);
                    user.getProperties().put(name, value);
                }
            }
            rs.close();
            st.close();
        } catch (Exception ex) {
            throw new DSAServerException(DSStatus.CredentialInvalid("Extend UserInfo Property Occured a SQLException."), ex);
        } finally {
            ConnectionUtil.closeConnection(connection);
        }
        return user;
    }

    private static String bindPlaceholders(String sql, IUserInfo user, List<String> params) {
        Map<String, String> values = new HashMap<>();
        for (Object keyObj : user.getProperties().keySet()) {
            String key = String.valueOf(keyObj);
            values.put("@@" + key, user.getProperties().getProperty(key));
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            String match = null;
            String value = null;
            if (sql.startsWith("@@UserName", i)) {
                match = "@@UserName";
                value = user.getUserName();
            } else if (sql.startsWith("@@", i)) {
                for (String name : values.keySet()) {
                    if (sql.startsWith(name, i) && (match == null || name.length() > match.length())) {
                        match = name;
                    }
                }
                if (match != null) {
                    value = values.get(match);
                }
            }
            if (match == null) {
                sb.append(sql.charAt(i));
                i++;
                continue;
            }
            int end = i + match.length();
            // Quotes directly around a placeholder are removed so it binds as a plain parameter:
            // "id='@@UserName'" becomes "id=?".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\''
                    && end < sql.length() && sql.charAt(end) == '\'') {
                sb.setLength(sb.length() - 1);
                end++;
            }
            sb.append('?');
            params.add(value);
            i = end;
        }
        return sb.toString();
    }

}
