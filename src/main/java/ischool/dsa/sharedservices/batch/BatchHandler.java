/*
 * Queues SQL strings under a batch id as rows of _batch_tmp, then writes and commits them in one
 * transaction. The constructor prepares the insert; initialize must set the id before addBatch,
 * since each row takes the current id; addCompleted executes, commits and closes the statement and
 * connection, so the handler is single-use.
 */
package ischool.dsa.sharedservices.batch;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.batch.IBatchHandler;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BatchHandler implements IBatchHandler
{
	private String _batchID;
	private Connection _transConnection;
	private PreparedStatement _statement;

	public BatchHandler(Connection transConnection)
	{
		_transConnection = transConnection;

		try
		{
			// Disabling auto-commit keeps every queued row uncommitted until addCompleted commits
			// them together.
			_transConnection.setAutoCommit(false);
			_statement = _transConnection.prepareStatement("insert into _batch_tmp (batch_id,sql,sequence) values (?,?,?)");
		}
		catch (SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceActivationError("Batch 初始化時發生SQL錯誤"), ex);
		}
	}

	public void initialize(String batchID)
	{
		_batchID = batchID;
	}

	public void addBatch(int sequence, String sql)
	{
		try
		{
			_statement.setString(1, _batchID);
			_statement.setString(2, sql);
			_statement.setInt(3, sequence);
			_statement.addBatch();
		}
		catch (SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceActivationError("Batch addBatch時發生SQL錯誤"), ex);
		}
	}

	public void addCompleted()
	{
		try
		{
			_statement.executeBatch();
			_transConnection.commit();
		}
		catch (SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceActivationError("Batch addCompleted 時發生SQL錯誤"), ex);
		}
		finally
		{
			// The statement and connection are closed whether or not execution and commit
			// succeeded.
			try
			{
				_statement.close();
			}
			catch (SQLException ex)
			{
			}
			try
			{
				_transConnection.close();
			}
			catch (SQLException ex)
			{
			}
		}
	}
}
