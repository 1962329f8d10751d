package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RemoveFieldCommand implements ICommand {

	private String _tableName;

	private String _fieldName;

	public RemoveFieldCommand(String tableName, String fieldName) {
		_tableName = tableName;
		_fieldName = fieldName;
	}

	public void execute(Connection connection) throws SQLException {

		int fieldid = -1;
		int tableid = -1;
		String sql = "select _udt_field.id as fieldid, _udt_table.id as tableid from _udt_field"
				+ " inner join _udt_table on _udt_table.id=_udt_field.ref_table_id"
				+ " where _udt_table.name=? and _udt_field.name=?";

		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, _tableName);
		ps.setString(2, _fieldName);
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

		sql = "ALTER TABLE \"" + table.getPhysicalName() + "\" DROP COLUMN \""
				+ _fieldName.replace("\"", "\"\"") + "\";";

		Statement st = connection.createStatement();
		st.executeUpdate(sql);
		st.close();

		sql = "DELETE FROM _udt_field WHERE id=?";
		ps = connection.prepareStatement(sql);
		ps.setInt(1, fieldid);
		ps.executeUpdate();
		ps.close();
	}

	public String getExecutionSQL() {
		return "";
	}
}
