package ischool.dsa.security.crypto;

import ischool.dsa.contract.IContract;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;

public interface ICryptoHandler
{
	public void init(IContract contract);
	public DSRequest decryptRequest(DSRequest req);
	public DSResponse encryptResponse(DSResponse rsp,Logger logger);
}
