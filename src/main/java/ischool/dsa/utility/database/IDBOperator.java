/*
 * Hides SQL dialect differences behind a timeout-expression builder and a contract insert that
 * also adds its default package.
 */
package ischool.dsa.utility.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBOperator {
	String getSessionExtendTimeoutString(int timeout);
	void createContract(Connection connection,int appID, String contractName, String config,String userResourceString, boolean isDefaultContract, boolean isEnabled) throws SQLException;
}
