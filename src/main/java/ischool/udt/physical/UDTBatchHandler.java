/*
 * Stages a batch of SQL statements as rows in _batch_tmp inside one transaction instead of running
 * them. Callers call initialize with the batch id first, then add rows with addBatch, then call
 * addCompleted once. addCompleted executes the insert batch, closes the statement and commits.
 * Each statement is rewritten by the shared parser before it is stored.
 */
package ischool.udt.physical;

import ischool.dsa.interfaces.batch.IBatchHandler;
import ischool.udt.exception.UDTException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UDTBatchHandler implements IBatchHandler
{
	private String _batchID;
	private Connection _transConnection;
	private PreparedStatement _statement;
	private UDTSqlParser _parser;

	public UDTBatchHandler(Connection transConnection, UDTSqlParser parser)
	{
		_transConnection = transConnection;
		_parser = parser;
		
		try
		{
			// Autocommit is turned off so the staged rows are committed together in addCompleted.
			_transConnection.setAutoCommit(false);
			_statement = _transConnection.prepareStatement("insert into _batch_tmp (batch_id,sql,sequence) values (?,?,?)");
		}
		catch (SQLException ex)
		{
			throw new UDTException("Batch 初始化時發生SQL錯誤", ex);
		}
	}

	@Override
	public void initialize(String batchID)
	{
		_batchID = batchID;
	}

	@Override
	public void addBatch(int sequence, String sql)
	{
		sql = _parser.parseSQL(sql);

		try
		{
			_statement.setString(1, _batchID);
			_statement.setString(2, sql);
			_statement.setInt(3, sequence);
			_statement.addBatch();
		}
		catch (SQLException ex)
		{
			throw new UDTException("Batch addBatch時發生SQL錯誤", ex);
		}
	}

	@Override
	public void addCompleted()
	{
		try
		{
			_statement.executeBatch();			
			_statement.close();
			_transConnection.commit();
		}
		catch (SQLException ex)
		{
			if (ex.getNextException() != null)
			{
				throw new UDTException(
						"Batch addCompleted 時發生SQL錯誤", ex.getNextException());
			}
			else
			{
				throw new UDTException("Batch addCompleted 時發生SQL錯誤", ex);
			}
		}
	}
}
