package ischool.dsa.security.enhanced.keysource;

import java.security.PublicKey;
import java.util.HashMap;

import org.w3c.dom.Element;

public class PublicKeyProvider {

	public static HashMap<String, PublicKey> _keys = new HashMap<String, PublicKey>();

	public static PublicKey getPublicKey(String username,
			Element publicKeyElement) throws Exception {
		username = username.toLowerCase();

		synchronized (_keys) {
			if (_keys.containsKey(username))
				return _keys.get(username);
		}

		IKeySource keySource;
		if (publicKeyElement.getAttribute("SourceType").equalsIgnoreCase("file"))
			keySource = new FileKeySource(publicKeyElement);
		else
			keySource = new UrlKeySource(publicKeyElement);
		
		PublicKey pk = keySource.getPublicKey();
		
		synchronized(_keys)
		{
			_keys.put(username, pk);
		}
		
		return pk;
	}
}
