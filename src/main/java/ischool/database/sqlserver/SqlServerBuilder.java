/*
 * SQL Server counterpart of the builder. It builds a JDBC URL with a databaseName property and
 * looks up tables in INFORMATION_SCHEMA.TABLES. It also creates plain indexes, returns a
 * SqlServerCreateTableAgent and produces N-prefixed string literals. Identifiers are lowercased
 * and double-quoted the same way as in the PostgreSQL builder.
 */
package ischool.database.sqlserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ischool.database.ColumnCollection;
import ischool.database.ICreateTableAgent;
import ischool.database.IDBBuilder;

public class SqlServerBuilder implements IDBBuilder {

	public static final String DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	@Override
	public String getDriverName() {
		return DRIVER_NAME;
	}

	@Override
	public Connection createConnection(String host, int port, String databaseName, String username, String password) {
		String url = new StringBuilder("jdbc:sqlserver://").append(host).append(':').append(port)
				.append(";databaseName=").append(databaseName).toString();
		try {
			// Loading the class registers the driver. Any failure is rethrown unchecked with the
			// URL in the message.
			Class.forName(DRIVER_NAME);
			return DriverManager.getConnection(url, username, password);
		} catch (Exception ex) {
			throw new RuntimeException("Create connection failed : " + url, ex);
		}
	}

	@Override
	public boolean checkTableExists(Connection conn, String tableName) throws SQLException {
		// Unlike the PostgreSQL lookup, there is no schema filter here, so a table with this name
		// in any schema of the database counts as existing.
		String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, tableName.toLowerCase());
			ResultSet rs = ps.executeQuery();
			// COUNT(*) always gives one row, so next() is not tested. Closing the statement also
			// closes the result set.
			rs.next();
			return rs.getInt(1) > 0;
		} finally {
			ps.close();
		}
	}

	/**
	 * SQL Server 的 index 皆為 b-tree，type 不使用。
	 */
	@Override
	public void createIndex(Connection conn, String tableName, Object type, String... columns) throws SQLException {
		ColumnCollection cc = ColumnCollection.create(columns);
		
		StringBuilder sb = new StringBuilder("CREATE INDEX \"idx_");
		// The index name is idx_ plus the table name and the columns' combined string, the same
		// pattern as the PostgreSQL builder.
		sb.append(tableName.toLowerCase()).append('_').append(cc.getCombineString('_').toLowerCase())
			.append("\" ON \"").append(tableName.toLowerCase()).append("\" (")
			.append(cc.getCombineStringWithQuote().toLowerCase()).append(");");
		
		Statement st = conn.createStatement();
		try {
			st.execute(sb.toString());
		} finally {
			st.close();
		}
	}

	@Override
	public ICreateTableAgent newCreateTableAgent() {
		return new SqlServerCreateTableAgent();
	}

	/**
	 * 字串常數前綴 N (Unicode)。
	 */
	@Override
	public String getQuotePrefix() {
		return "N";
	}

	/**
	 * quote 為 true 時將值以 N'...' 框起來，否則原樣傳回。
	 */
	@Override
	public String processQuote(boolean quote, String value) {
		if (value == null)
			return "null";
		
		if (quote)
			return new StringBuilder(getQuotePrefix()).append('\'').append(value).append('\'').toString();
		
		return value;
	}
}
