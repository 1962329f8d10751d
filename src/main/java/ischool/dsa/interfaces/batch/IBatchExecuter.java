/*
 * Declares running a batch by ID on a given connection, cancelling a batch, and closing the
 * executer.
 */
package ischool.dsa.interfaces.batch;

import java.sql.Connection;

/**
 * 執行或取消指定的批次。
 */
public interface IBatchExecuter
{
	void executeBatch(String batchID, Connection executeConnection);

	void cancel(String batchID);

	void close();
}
