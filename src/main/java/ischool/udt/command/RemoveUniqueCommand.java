package ischool.udt.command;

import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RemoveUniqueCommand implements ICommand {
	private TableEntity _table;

	private String _uniqName;

	private String _sql;

	public RemoveUniqueCommand(TableEntity table, String uniqName) {
		_table = table;
		_uniqName = uniqName;
	}

	@Override
	public void execute(Connection connection) throws SQLException {

		// 如果這個 unique 已經沒有參考點了，這樣也可說成功。
		_sql = "select conname from pg_constraint where true and contype='u' and conname=?";

		PreparedStatement ps = connection.prepareStatement(_sql);
		ps.setString(1, _uniqName);
		ResultSet rs = ps.executeQuery();

		boolean contains = false;
		if (rs.next())
			contains = true;

		rs.close();
		ps.close();

		if (!contains)
			return;

		_sql = "ALTER TABLE \"" + this.getTablePhysicalName(_table.getID())
				+ "\" DROP CONSTRAINT \"" + _uniqName.replace("\"", "\"\"")
				+ "\";";

		Statement st = connection.createStatement();
		st.executeUpdate(_sql);
		st.close();
	}

	private String getTablePhysicalName(int tableid) {
		return "_$_" + tableid;
	}

	@Override
	public String getExecutionSQL() {
		return _sql;
	}

}
