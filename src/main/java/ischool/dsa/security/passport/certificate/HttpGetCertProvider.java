package ischool.dsa.security.passport.certificate;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.security.passport.DSCertificate;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.http.HttpUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.security.PublicKey;
import java.util.HashMap;

import org.w3c.dom.Element;

public class HttpGetCertProvider implements ICertProvider {

	private static HashMap<String, PublicKey> _publicKeys;

	static {
		_publicKeys = new HashMap<String, PublicKey>();
	}

	private String _url;

	public HttpGetCertProvider(String url) {
		_url = url;
	}

	@Override
	public PublicKey getPublicKey() {

		if (_publicKeys.containsKey(_url))
			return _publicKeys.get(_url);

		try {
			Element e = HttpUtil.getElement(_url);

			if (e == null) {
				throw new DSAServerException(DSStatus.InvalidConfigFile("Can not get public key from url : " + _url));
			}

			PublicKey pk = null;

			if (e.getNodeName().equalsIgnoreCase("RSAKeyValue")) {
				pk = KeyPairUtil.loadPubKey(e);
			} else {
				DSCertificate cert = new DSCertificate(e); // 解析 dscert 或是
																// issuer cacert
				String publicKey = cert.getPublicKey();
				pk = Converter.fromBase64String(publicKey, PublicKey.class);
			}

			synchronized (_publicKeys) {
				_publicKeys.put(_url, pk);
			}

			return pk;
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.InvalidConfigFile("Get public key error  : " + _url));
		}
	}

}
