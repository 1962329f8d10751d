/*
 * Fetches a client public key as XML from the URL given in the element's text. The URL is fetched
 * anew on every getPublicKey call, and any failure is wrapped in one exception that keeps the
 * cause.
 */
package ischool.dsa.security.enhanced.keysource;

import ischool.dsa.utility.http.HttpUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.security.PublicKey;

import org.w3c.dom.Element;

public class UrlKeySource implements IKeySource {

	private String _url = "";

	public UrlKeySource(Element publicKeyElement) {
		_url = publicKeyElement.getTextContent();
	}

	@Override
	public PublicKey getPublicKey() throws Exception {

		try {
			Element e = HttpUtil.getElement(_url);

			return KeyPairUtil.loadPubKey(e);
		} catch (Exception ex) {
			throw new Exception("Load public key from url occured an exception.", ex);
		}
	}
}
