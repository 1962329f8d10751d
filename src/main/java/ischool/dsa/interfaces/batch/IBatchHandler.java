/*
 * Declares filling a batch: initialize with an ID, add numbered SQL statements, then mark adding
 * as completed.
 */
package ischool.dsa.interfaces.batch;

/**
 * 將 SQL 加入指定的批次。
 */
public interface IBatchHandler
{
	void initialize(String batchID);

	void addBatch(int sequence, String sql);

	void addCompleted();
}
