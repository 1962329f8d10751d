package ischool.dsa.sharedservices.batch;

import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.batch.IBatchExecuter;
import ischool.dsa.interfaces.batch.IBatchHandler;
import ischool.dsa.interfaces.batch.IBatchProvider;

public class SharedServiceBatchProvider implements IBatchProvider
{
	private IContract _contract;

	public SharedServiceBatchProvider(IContract contract)
	{
		_contract = contract;
	}

	public IBatchExecuter createExecuter()
	{
		return new BatchExecuter(_contract.newDefaultConnection());
	}

	public IBatchHandler createHandler()
	{
		return new BatchHandler(_contract.newDefaultConnection());
	}
}
