/*
 * Loads a client public key from an XML file whose path is the text of the given element. The path
 * is read once in the constructor, and the file is read again on every getPublicKey call.
 */
package ischool.dsa.security.enhanced.keysource;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.io.File;
import java.security.PublicKey;

import org.w3c.dom.Element;

public class FileKeySource implements IKeySource {
	
	private String _filepath = "";

	public FileKeySource(Element publicKeyElement) {
		_filepath = publicKeyElement.getTextContent();
	}

	@Override
	public PublicKey getPublicKey() throws Exception {
		File file = new File(_filepath);

		// A missing file is checked outside the try block, so its message is not wrapped.
		if (!file.exists())
			throw new Exception("Can not find public key file : " + _filepath);
		
		try {
			Element e = XmlHelper.parseXml(file);

			return KeyPairUtil.loadPubKey(e);
		} catch (Exception ex) {
			// Parse and key-load failures are wrapped, with the cause kept.
			throw new Exception("Load public key from file occured an exception.", ex);
		}
	}
}
