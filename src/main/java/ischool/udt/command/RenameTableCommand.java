/*
 * Renames a table by changing its name in its _udt_table row, checking the new name at
 * construction and looking the table up when run.
 */
package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.UDTHelper;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.InvalidNameException;

/**
 * 由於表名稱會實體化儲存於 _udt_table，只更新名稱，不會建立新的 TABLE。
 */
public class RenameTableCommand implements ICommand {

	private String _tableName;

	private String _newName;

	private String _sql;

	public RenameTableCommand(String tableName, String newName)
			throws InvalidNameException {
		_tableName = tableName;
		_newName = newName;

		// A leading "_!_" is stripped only for validation, so the stored name keeps that prefix.
		UDTHelper.validName(newName.replaceFirst("^_!_", ""));
	}

	public void execute(Connection connection) throws SQLException {

		TableEntity table = TableEntity.getTableEntity(connection, _tableName);

		if (table == null)
			throw new UDTException("Table Not Exists.");

		// _sql is set only here, so getExecutionSQL returns null until execute passes the
		// existence check.
		_sql = "UPDATE _udt_table SET name=? WHERE id=?";
		PreparedStatement ps = connection.prepareStatement(_sql);
		ps.setString(1, _newName);
		ps.setInt(2, table.getID());
		ps.executeUpdate();
		ps.close();
	}

	public String getExecutionSQL() {
		return _sql;
	}
}
