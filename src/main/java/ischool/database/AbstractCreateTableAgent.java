/*
 * Collects a table definition in protected fields: the table name, the columns, the primary key,
 * the foreign keys and the unique constraints. A dialect subclass reads these fields in
 * generateSQL, and createToDB runs the resulting SQL on the connection it is given. Column,
 * foreign-key and unique setters append to lists, so calling one twice adds two entries.
 * setPrimaryKey replaces any earlier key.
 */
package ischool.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCreateTableAgent implements ICreateTableAgent {

	protected String _tableName;
	protected List<ColumnInfo> _columns = new ArrayList<ColumnInfo>();
	protected ColumnCollection _pk;
	protected List<ForeignKeyInfo> _foreignKeys = new ArrayList<ForeignKeyInfo>();
	protected List<ColumnCollection> _uniques = new ArrayList<ColumnCollection>();
	
	@Override
	public void setTableName(String tableName) {
		_tableName = tableName;
	}
	
	@Override
	public void addAutoIncrementColumn(String columnName, boolean allowNull) {
		// Auto-increment columns are stored as Types.INTEGER with no length limit and no default.
		// The subclass decides the real column type when it writes the SQL.
		_columns.add(new ColumnInfo(columnName, Types.INTEGER, -1, allowNull, ColumnInfo.NO_DEFAULT_VALUE, true));
	}
	
	@Override
	public void addColumn(String columnName, int type, int limitLength, boolean allowNull, String defaultValue) {
		_columns.add(new ColumnInfo(columnName, type, limitLength, allowNull, defaultValue, false));
	}
	
	@Override
	public void setUnique(String... columns) {
		_uniques.add(ColumnCollection.create(columns));
	}
	
	@Override
	public void setForeignKey(String targetTableName, ForeignKeyAction updateAction, ForeignKeyAction deleteAction, ColumnCollection selfColumns, ColumnCollection targetColumns) {
		_foreignKeys.add(new ForeignKeyInfo(targetTableName, updateAction, deleteAction, selfColumns, targetColumns));
	}
	
	@Override
	public void setPrimaryKey(String... pkColumns) {
		// A null or empty array clears the key, so generateSQL then writes no PRIMARY KEY clause.
		if (pkColumns == null || pkColumns.length == 0)
			_pk = null;
		else
			_pk = ColumnCollection.create(pkColumns);
	}
	
	@Override
	public void createToDB(Connection connection) throws SQLException {
		Statement st = connection.createStatement();
		try {
			// The whole definition is sent as one statement. The finally block closes the
			// statement even when execution throws.
			st.execute(generateSQL());
		} finally {
			st.close();
		}
	}
}
