/*
 * Returns the SQL dialect helper for the JDBC driver class the server is configured with.
 */
package ischool.dsa.utility.database;

import ischool.dsa.server.Server;
import ischool.dsa.utility.database.postgres.PgOperator;
import ischool.dsa.utility.database.sqlserver.SqlServerOperator;

public class DBOperatorFactory {
	public static IDBOperator newInstance(){
        //取得連線資料    
		String driver = Server.getServerHandler().getServerConnectionDriver();
        // Matching ignores case; any driver but the SQL Server one, unknown ones included, gets
        // PgOperator.
        if (driver.equalsIgnoreCase("org.postgresql.Driver")) {
        	return new PgOperator();
        } else if (driver.equalsIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
        	return new SqlServerOperator();	
        } else {
            return new PgOperator();
        }
	}
}
