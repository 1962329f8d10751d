/*
 * SQL Server form of the dialect helper: a DATEADD timeout expression, and a contract insert whose
 * generated id is read back on the same connection and stored in the following package row.
 */
package ischool.dsa.utility.database.sqlserver;

import ischool.dsa.utility.database.IDBOperator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlServerOperator implements IDBOperator{
	@Override
	public String getSessionExtendTimeoutString(int timeout){
		// E.g. timeout 30 gives DATEADD(minute,30,CURRENT_TIMESTAMP), an SQL expression for thirty
		// minutes after now.
		return new StringBuilder ("DATEADD(minute,").append(timeout).append(",CURRENT_TIMESTAMP)").toString();
	}
	
	@Override
	public void createContract(Connection connection, int appID, String contractName, String config, String userResourceString, boolean isDefaultContract, boolean isEnabled) throws SQLException{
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
		
		int newContractID = -1;
		// @@identity yields the last identity value generated in this connection's session, so it
		// must run right after the contract insert.
		sql = "select @@identity";
		Statement st = connection.createStatement();		
		ResultSet rs = st.executeQuery(sql);

		if(rs.next()){
			newContractID = rs.getInt(1);	
		}
		rs.close();
		st.close();
		
		// -1 remains only when the query returns no row; then no package is inserted and a
		// RuntimeException is thrown.
		if(newContractID == -1){
			throw new RuntimeException ("Get new contract id error.");
		}
		
		sql = "insert into package(name,full_name,ref_contract_id) values(?,?,?)";
		ps = connection.prepareStatement(sql);
		ps.setString(1, ".");
		ps.setString(2, ".");
		ps.setInt(3, newContractID);
		ps.executeUpdate();
		ps.close();		
	}	
}
