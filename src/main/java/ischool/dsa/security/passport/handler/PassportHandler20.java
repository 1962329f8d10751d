package ischool.dsa.security.passport.handler;

import ischool.dsa.utility.pki.KeyPairUtil;

import java.security.KeyPair;
import java.security.PublicKey;

import org.w3c.dom.Element;

public class PassportHandler20 implements IPassportHandler {

    public static final String VERSION = "2.0";
    
	@Override
	public Element signElement(KeyPair keys, Element passport) throws Exception{
		passport.setAttribute("Version", VERSION);
		return KeyPairUtil.signElement(keys, passport);
	}

	@Override
	public void validSignature(PublicKey publicKey, Element passport) throws Exception {
		KeyPairUtil.validElement(publicKey, passport);
	}

}
