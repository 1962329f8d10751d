package ischool.udt.command;

import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RemoveForeignKeyCommand implements ICommand {

	private String _tableName;

	private String _foreignKeyName;

	private String _sql;

	public RemoveForeignKeyCommand(String tableName, String foreignKeyName) {
		_tableName = tableName.toLowerCase();
		_foreignKeyName = foreignKeyName;
	}

	public void execute(Connection connection) throws SQLException {

		// 如果這個 FK 已經沒有參考點了，這樣也可說成功。
		_sql = "SELECT constraint_name FROM information_schema.referential_constraints WHERE constraint_name=?";

		PreparedStatement ps = connection.prepareStatement(_sql);
		ps.setString(1, _foreignKeyName);
		ResultSet rs = ps.executeQuery();

		boolean contains = false;
		if (rs.next())
			contains = true;

		rs.close();
		ps.close();

		if (!contains)
			return;

		TableEntity table = TableEntity.getTableEntity(connection, _tableName);

		_sql = "ALTER TABLE \"" + table.getPhysicalName()
				+ "\" DROP CONSTRAINT \""
				+ _foreignKeyName.replace("\"", "\"\"") + "\"";

		Statement st = connection.createStatement();
		st.executeUpdate(_sql);
		st.close();

	}

	public String getExecutionSQL() {
		return _sql;
	}

}
