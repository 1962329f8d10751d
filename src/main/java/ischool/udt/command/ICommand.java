package ischool.udt.command;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InvalidNameException;

public interface ICommand {
	// 執行 command
	public abstract void execute(Connection connection) throws SQLException,
			InvalidNameException;

	// 執行的 Sql
	public abstract String getExecutionSQL();
}
