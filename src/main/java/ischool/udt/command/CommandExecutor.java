/*
 * Runs commands on one connection as a single transaction: auto-commit is turned off, each command
 * executes in list order, and commit happens once at the end. A SQLException, InvalidNameException
 * or UDTException triggers a rollback and is rethrown as a UDTException.
 */
package ischool.udt.command;

import ischool.dsa.utility.ConnectionUtil;
import ischool.udt.exception.UDTException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;

public class CommandExecutor {

	public static void executeCommands(final Connection connection,final List<ICommand> cmds,final String methodName) {
		// This tracks the running command so that a SQL error message can name its class and its
		// last SQL.
		ICommand executionCmd=null;
		try {			
			connection.setAutoCommit(false);
			for(ICommand cmd:cmds)
			{
				executionCmd=cmd;
				cmd.execute(connection);
			}

			connection.commit();
		} catch (SQLException ex) { 
			ConnectionUtil.rollback(connection);
			throw new UDTException(methodName.trim() + " occured a sql exception : " + executionCmd.getClass().getName()+"\n"+executionCmd.getExecutionSQL(), ex);
		} catch (InvalidNameException e) {
			ConnectionUtil.rollback(connection);
			throw new UDTException(methodName.trim() + " found a invalid name.", e);	
		} catch (UDTException e) {
			ConnectionUtil.rollback(connection);
			throw e;
		} 
	}
	
	/**
	 * Wraps one command in a list to reuse the same transaction and rollback handling.
	 */
	public static void executeCommand(final Connection connection,final ICommand cmd,final String methodName)
	{
		ArrayList<ICommand> cmds=new ArrayList<ICommand>();
		cmds.add(cmd);
		executeCommands(connection,cmds,methodName);
	}
}
