package ischool.dsa.sharedservices.batch;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.batch.IBatchExecuter;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BatchExecuter implements IBatchExecuter
{
	private Connection _transConnection;

	public BatchExecuter(Connection transConnection)
	{
		_transConnection = transConnection;
	}

	public void executeBatch(String batchID, Connection executeConnection)
	{
		try
		{
			// 先將 Batch 從處理完的表格中取出.
			PreparedStatement ps = _transConnection.prepareStatement("select sql from _batch_tmp where batch_id=? order by sequence asc");
			ps.setString(1, batchID);

			ResultSet rs = ps.executeQuery();
			Statement st = executeConnection.createStatement();
			
			while (rs.next())
				st.addBatch(rs.getString("sql"));

			ps.close();
			st.executeBatch();
			executeConnection.commit();
			st.close();
		}
		catch (SQLException ex)
		{
			SQLException next = ex.getNextException();
			throw new DSAServerException(DSStatus.ServiceActivationError("Transaction executeBatch時發生SQL錯誤:" + (next != null ? next : ex).getMessage()), ex);
		}
		finally
		{
			try
			{
				removeTransaction(batchID);
				executeConnection.close();
			}
			catch (Exception ex)
			{

			}
		}
	}

	public void cancel(String batchID)
	{
		removeTransaction(batchID);
	}

	private void removeTransaction(String batchID)
	{
		try
		{
			String sql = "delete from _batch_tmp where batch_id=?";
			PreparedStatement ps = _transConnection.prepareStatement(sql);
			ps.setString(1, batchID);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{

		}
	}

	public void close()
	{
		try
		{
			_transConnection.close();
		}
		catch (SQLException ex)
		{
			
		}
	}
}
