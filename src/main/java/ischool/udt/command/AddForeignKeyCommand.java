/*
 * Runs the add script produced by a ForeignKeyInfo as one statement. The script is built at
 * execute time and kept for getExecutionSQL.
 */
package ischool.udt.command;

import ischool.udt.ForeignKeyInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class AddForeignKeyCommand implements ICommand {
	private ForeignKeyInfo _info;
	private String _sql;
	
	/**
	 * 自動新增ForeignKey的物件。
	 */
	public AddForeignKeyCommand(final ForeignKeyInfo info) {
		_info=info;
	}
	
	@Override
	public void execute(final Connection connection) throws SQLException {
		_sql=_info.scriptAdd();
		
		Statement ps=connection.createStatement();
		ps.executeUpdate(_sql);
		ps.close();
	}

	public String getExecutionSQL() {
		return _sql;
	}
}
