/*
 * PostgreSQL implementation of the builder. It builds a JDBC URL and opens a connection, checks
 * whether a table exists in the current schema, creates indexes and returns a
 * PostgresCreateTableAgent. Table, index and column names are lowercased and double-quoted,
 * matching how the create-table agent names them. For that reason the existence check lowercases
 * its argument too.
 */
package ischool.database.postgres;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ischool.database.ColumnCollection;
import ischool.database.ICreateTableAgent;
import ischool.database.IDBBuilder;

public class PostgresBuilder implements IDBBuilder {

	public static final String DRIVER_NAME = "org.postgresql.Driver";
	
	@Override
	public String getDriverName() {
		return DRIVER_NAME;
	}

	@Override
	public Connection createConnection(String host, int port, String databaseName, String username, String password) {
		String url = new StringBuilder("jdbc:postgresql://").append(host).append(':').append(port)
				.append('/').append(databaseName).toString();
		try {
			// Loading the class registers the driver with DriverManager. Any failure, such as a
			// missing driver or a rejected login, is rethrown unchecked with the URL in the
			// message.
			Class.forName(DRIVER_NAME);
			return DriverManager.getConnection(url, username, password);
		} catch (Exception ex) {
			throw new RuntimeException("Create connection failed : " + url, ex);
		}
	}

	@Override
	public boolean checkTableExists(Connection conn, String tableName) throws SQLException {
		String sql = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			// 建立資料表時名稱一律轉小寫
			ps.setString(1, tableName.toLowerCase());
			ResultSet rs = ps.executeQuery();
			// COUNT(*) always yields exactly one row, so the result of next() is not tested.
			// Closing the statement also closes this result set.
			rs.next();
			return rs.getInt(1) > 0;
		} finally {
			ps.close();
		}
	}

	@Override
	public void createIndex(Connection conn, String tableName, Object type, String... columns) throws SQLException {
		ColumnCollection cc = ColumnCollection.create(columns);
		
		StringBuilder sb = new StringBuilder("CREATE INDEX \"idx_");
		// The index name is idx_ followed by the lowercased table name, an underscore and the
		// columns' combined string.
		sb.append(tableName.toLowerCase()).append('_').append(cc.getCombineString('_').toLowerCase())
			.append("\" ON \"").append(tableName.toLowerCase()).append("\" ");
		// type may be any object whose toString names an index method. When it is null, the USING
		// clause is left out and PostgreSQL picks its default method.
		if (type != null)
			sb.append("USING ").append(type.toString()).append(' ');
		sb.append("(").append(cc.getCombineStringWithQuote().toLowerCase()).append(");");
		
		Statement st = conn.createStatement();
		try {
			st.execute(sb.toString());
		} finally {
			st.close();
		}
	}

	@Override
	public ICreateTableAgent newCreateTableAgent() {
		return new PostgresCreateTableAgent();
	}

	@Override
	public String getQuotePrefix() {
		// With an empty prefix, processQuote produces a plain 'value' literal.
		return "";
	}

	/**
	 * quote 為 true 時將值以單引號框起來，否則原樣傳回。
	 */
	@Override
	public String processQuote(boolean quote, String value) {
		// A null value becomes the bare SQL literal null, whatever quote says.
		if (value == null)
			return "null";
		
		if (quote)
			return new StringBuilder(getQuotePrefix()).append('\'').append(value).append('\'').toString();
		
		return value;
	}
}
