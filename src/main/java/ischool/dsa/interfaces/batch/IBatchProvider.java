package ischool.dsa.interfaces.batch;

/**
 * 提供批次作業的 Handler (加入批次) 與 Executer (執行批次)。
 */
public interface IBatchProvider
{
	IBatchHandler createHandler();

	IBatchExecuter createExecuter();
}
