package ischool.dsa.security.passport.handler;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.utility.PropertyUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.PublicKey;

import org.w3c.dom.Element;

public class PassportHandler implements IPassportHandler {

    public static final String VERSION = "1.0";
    
	@Override
	public Element signElement(KeyPair keys, Element passportToken) throws Exception{
		passportToken.setAttribute("Version", VERSION);
		Element content = XmlUtil.selectElement(passportToken , "Content");
		String contentString = PropertyUtil.toSimpleElementString(content);
		String signature = KeyPairUtil.sign(keys.getPrivate(), contentString);
		Element signElement = XmlUtil.addElement(passportToken, "ds:Signature", signature);
        signElement.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        return passportToken;
	}

	@Override
	public void validSignature(PublicKey publicKey, Element passportToken) throws Exception {
        DSAPassport passport = DSAPassport.parseFromPassportToken(passportToken);
        String info = passport.getContentText();
        if (!KeyPairUtil.validSignature(publicKey, info, passport.getSignature()))
        {
            if( Charset.defaultCharset().displayName().equalsIgnoreCase(passport.getEncoding()))
            	throw new Exception("Invalid Passport Signature.");
            else
            	throw new Exception("Invalid Passport Signature : Different Server Encoding.");
        }
	}

}
