package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DropTableCommand implements ICommand {

	private String _tableName;

	private String _sql;

	public DropTableCommand(String tableName) {
		_tableName = tableName;
	}

	public void execute(Connection connection) throws SQLException {

		TableEntity table = TableEntity.getTableEntity(connection, _tableName);

		if (table == null)
			throw new UDTException("Table 『" + this._tableName
					+ "』 doesn't exist");

		String sql = "ALTER TABLE \"" + table.getPhysicalName()
				+ "\" DROP CONSTRAINT \"" + table.getPhysicalName() + "_pkey\"";

		Statement st = connection.createStatement();
		st.executeUpdate(sql);
		st.close();

		// 把 trigger 拿掉
		sql = "DROP TRIGGER udt_data_monitor ON \"" + table.getPhysicalName()
				+ "\";";
		st = connection.createStatement();
		st.executeUpdate(sql);
		st.close();

		sql = "DROP TABLE \"" + table.getPhysicalName() + "\";";
		st = connection.createStatement();
		st.executeUpdate(sql);
		st.close();

		// 刪除 schema
		sql = "delete from _udt_field where ref_table_id=?";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setInt(1, table.getID());
		ps.executeUpdate();
		ps.close();

		sql = "delete from _udt_table where id=?";
		ps = connection.prepareStatement(sql);
		ps.setInt(1, table.getID());
		ps.executeUpdate();
		ps.close();
	}

	public String getExecutionSQL() {
		return _sql;
	}
}
