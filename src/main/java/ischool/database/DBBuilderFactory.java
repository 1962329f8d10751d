/*
 * Picks a database builder from a driver name: SQL Server or Postgres, matched case-insensitively,
 * with Postgres for any other name.
 */
package ischool.database;

import ischool.database.postgres.PostgresBuilder;
import ischool.database.sqlserver.SqlServerBuilder;

public class DBBuilderFactory {

	public static IDBBuilder newBuilder(String driver) {
		// A null driver returns Postgres early, before equalsIgnoreCase is reached.
		if (driver == null)
			return new PostgresBuilder();
		
		if (driver.equalsIgnoreCase(SqlServerBuilder.DRIVER_NAME))
			return new SqlServerBuilder();
		else if (driver.equalsIgnoreCase(PostgresBuilder.DRIVER_NAME))
			return new PostgresBuilder();
		else {
			// 預設為 postgres
			return new PostgresBuilder();
		}
	}
	
}
