package ischool.dsa.security.crypto;

import ischool.dsa.contract.IContract;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;

public class NoneCryptoHandler implements ICryptoHandler
{
	@Override
	public DSRequest decryptRequest(DSRequest req)
	{
		return req;
	}

	@Override
	public DSResponse encryptResponse(DSResponse rsp,Logger logger)
	{
		return rsp;
	}

	@Override
	public void init(IContract contract)
	{
	}
}
