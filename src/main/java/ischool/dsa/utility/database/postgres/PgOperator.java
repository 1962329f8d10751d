/*
 * PostgreSQL form of the dialect helper: a timestamp-offset expression, and a contract insert
 * followed by its default package row.
 */
package ischool.dsa.utility.database.postgres;

import ischool.dsa.utility.database.IDBOperator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PgOperator implements IDBOperator{
	@Override
	public String getSessionExtendTimeoutString(int timeout){
		// Builds an SQL expression, not a value; e.g. timeout 30 gives current_timestamp+interval
		// '30 minutes'.
		return new StringBuilder ("current_timestamp+interval '").append(timeout).append(" minutes'").toString();
	}
	
	@Override
	public void createContract(Connection connection,int appID, String contractName, String config,String userResourceString,boolean isDefaultContract, boolean isEnabled) throws SQLException{
		String sql = "insert into contract(name,ref_application_id,resource,config,app_default,enabled,update_info) values(?,?,?,?,?,?,current_timestamp)";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, contractName);
		ps.setInt(2, appID);
		ps.setString(3, userResourceString);
		ps.setString(4, config);
		ps.setBoolean(5, isDefaultContract);
		ps.setBoolean(6, isEnabled);
		ps.executeUpdate();
		ps.close();
		
		// The package row points at the contract with the highest id, which the subquery picks by
		// ordering ids descending, not an id read back from the insert; name and full_name are
		// both ".".
		sql = "insert into package(name,full_name,ref_contract_id) values(?,?,(select id from contract order by id desc limit 1))";
		ps = connection.prepareStatement(sql);
		ps.setString(1, ".");
		ps.setString(2, ".");
		ps.executeUpdate();
		ps.close();		
	}

}
