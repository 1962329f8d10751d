package ischool.dsa.security.crypto;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;

import org.w3c.dom.Element;

public class CryptoHandlerFactory
{
	public static ICryptoHandler createInstance(Element cryptoToken)
	{
		if(cryptoToken == null)
			return new NoneCryptoHandler();
		
		String crypto = cryptoToken.getAttribute("Type");
		
		if(crypto.isEmpty())
			return new NoneCryptoHandler();
		
		if(crypto.equalsIgnoreCase(CryptoHandler.DYNAMIC))
			return new CryptoHandler(CryptoHandler.DYNAMIC);
		else if(crypto.equalsIgnoreCase(CryptoHandler.STATIC))
			return new CryptoHandler(CryptoHandler.STATIC);
		else
			throw new DSAServerException(DSStatus.InvalidRequestDocument("Unsupport Crypto Type : " + crypto));
	}
}
