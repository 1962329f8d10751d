package ischool.dsa.security.passport.certificate;

import ischool.dsa.client.ContractConnection;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSAccessPoint;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.net.URL;
import java.security.PublicKey;
import java.util.HashMap;

import org.w3c.dom.Element;

public class DSNSCertProvider implements ICertProvider {

	private static HashMap<String , PublicKey>_publicKeys;
	
	static{
		_publicKeys = new HashMap<String , PublicKey>();
	}

	private String _dsnsName;
	
	public DSNSCertProvider(String dsnsName)
	{
		_dsnsName = dsnsName;
	}
	
	@Override
	public PublicKey getPublicKey() {

		synchronized(_publicKeys)
		{
			if( _publicKeys.containsKey(_dsnsName))
				return _publicKeys.get(_dsnsName);
		}
		
		ContractConnection cc = new ContractConnection(Server.getDsnsURL() + "/dsns/");
		DSRequest req = new DSRequest();
		Element conent = XmlUtil.createElement("Request");
		XmlUtil.addElement(conent, "ApplicationName", _dsnsName);
		req.setContent(conent);
		
		DSResponse rsp = cc.sendRequest("AccessPoint.GetPublicKey", req);
		conent = rsp.getContent();
		PublicKey pk = KeyPairUtil.loadPubKey(conent);
		
		synchronized(_publicKeys)
		{
			_publicKeys.put(_dsnsName, pk);
		}
		
		return pk;
	}
	
	public static void main(String[] args) {
		DSAccessPoint ap = DSAccessPoint.createInstance("demo@production");
		URL url = ap.getURL();
		
		System.out.println(url.toString());
	}
}
