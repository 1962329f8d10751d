package ischool.dsa.security.passport.handler;

import java.security.KeyPair;
import java.security.PublicKey;

import org.w3c.dom.Element;

public interface IPassportHandler {
	Element signElement(KeyPair keys , Element passport) throws Exception;
	void validSignature( PublicKey publicKey , Element passport) throws Exception;
}
