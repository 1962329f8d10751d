package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.UDTHelper;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InvalidNameException;

public class RenameFieldCommand implements ICommand {

	private String _sql;

	private String _tableName;

	private String _oldFieldName; // old field name

	private String _newFieldName; // new field name

	public RenameFieldCommand(String tableName, String oldFieldName,
			String newFieldName) throws InvalidNameException {
		_tableName = tableName.toLowerCase();
		_oldFieldName = oldFieldName.toLowerCase();
		_newFieldName = newFieldName.toLowerCase();

		UDTHelper.validName(newFieldName);
	}

	public void execute(Connection connection) throws SQLException {

		int fieldid = -1;
		int tableid = -1;
		String sql = "select _udt_field.id as fieldid, _udt_table.id as tableid from _udt_field"
				+ " inner join _udt_table on _udt_table.id=_udt_field.ref_table_id"
				+ " where _udt_table.name=? and _udt_field.name=?";

		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, _tableName);
		ps.setString(2, _oldFieldName);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			fieldid = rs.getInt("fieldid");
			tableid = rs.getInt("tableid");
		}

		rs.close();
		ps.close();

		if (fieldid == -1)
			throw new UDTException("Field Not Exists.");

		TableEntity table = new TableEntity(tableid, _tableName);

		sql = "ALTER TABLE \"" + table.getPhysicalName() + "\" RENAME COLUMN \""
				+ _oldFieldName.replace("\"", "\"\"") + "\" TO \""
				+ _newFieldName.replace("\"", "\"\"") + "\";";

		Statement st = connection.createStatement();
		st.executeUpdate(sql);
		st.close();

		sql = "UPDATE _udt_field SET name=? WHERE id=?";
		ps = connection.prepareStatement(sql);
		ps.setString(1, _newFieldName);
		ps.setInt(2, fieldid);
		ps.executeUpdate();
		ps.close();
	}

	public String getExecutionSQL() {
		return _sql;
	}
}
