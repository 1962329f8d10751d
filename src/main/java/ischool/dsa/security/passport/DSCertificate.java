/*
 * Holds a certificate parsed from XML and checks passport signatures against its public key. The
 * constructor reads every field once from the certificate's Content child. validSignature then
 * reuses the stored public key, which the constructor guarantees is non-empty.
 */
package ischool.dsa.security.passport;

import ischool.dsa.client.DSAPassport;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.nio.charset.Charset;
import java.util.Date;

import org.w3c.dom.Element;

public class DSCertificate
{
	private String certificateID;
	private String issuer;
	private Date validTo;
	private Date validFrom;
	private String subject;
	private String publicKey;
	private String keyType;
	/**
	 * The Content child is kept from construction, and the key type is read from the Type
	 * attribute of its PublicKey element.
	 */
	private Element contentElement;	
	
	public DSCertificate(Element certElement)
	{				
		contentElement = XmlUtil.selectElement(certElement, "Content");
					
		setCertificateID(XmlUtil.getElementText(contentElement, "CertificateID"));	
		setIssuer(XmlUtil.getElementText(contentElement, "Issuer"));	
		setValidFrom(Converter.toDate(XmlUtil.getElementText(contentElement, "ValidFrom")));	
		setValidTo(Converter.toDate(XmlUtil.getElementText(contentElement, "ValidTo")));	
		setSubject(XmlUtil.getElementText(contentElement, "Subject"));	
				
		String publicKey = XmlUtil.getElementText(contentElement, "PublicKey");
		// An empty key is rejected before it is stored, and the exception message carries the
		// whole certificate XML.
		if (publicKey.isEmpty()) throw new DSAServerException(DSStatus.UnhandledException("Error PublicKey Info : publickey can not be empty:" + XmlHelper.convertToString(certElement)));
		setPublicKey(publicKey);
				
		setKeyType(XmlUtil.getAttribute(this.contentElement, "PublicKey", "Type"));		
	}
	
	
	public void validSignature(Element passportToken) throws Exception
	{
		DSAPassport passport = DSAPassport.parseFromPassportToken(passportToken);
		
		String info = passport.getContentText();
		
		// The signature is checked over the passport's content text. On failure, the server's
		// default charset is compared with the passport's declared encoding only to choose the
		// message.
		if (!KeyPairUtil.validSignature(publicKey, info, passport.getSignature()))
		{
			// If the names are equal ignoring case, the plain message is used, and any difference
			// gives the encoding variant. Both paths throw a plain Exception.
			if (Charset.defaultCharset().displayName().equalsIgnoreCase(passport.getEncoding()))
			{
				throw new Exception("Invalid Passport Signature.");
			}
			else
			{
				throw new Exception("Invalid Passport Signature : Different Server Encoding.");
			}
		}		
	}
	


	public void setCertificateID(String certificateID)
	{
		this.certificateID = certificateID;
	}

	public String getCertificateID()
	{
		return certificateID;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void setValidTo(Date validTo)
	{
		this.validTo = validTo;
	}

	public Date getValidTo()
	{
		return validTo;
	}

	public void setValidFrom(Date validFrom)
	{
		this.validFrom = validFrom;
	}

	public Date getValidFrom()
	{
		return this.validFrom;
	}

	/**
	 * Subject, public key and key type can only be set by the constructor, while the ID, issuer
	 * and dates also have public setters.
	 */
	private void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getSubject()
	{
		return subject;
	}

	private void setPublicKey(String publicKey)
	{
		this.publicKey = publicKey;
	}

	public String getPublicKey()
	{
		return publicKey;
	}

	private void setKeyType(String keyType)
	{
		this.keyType = keyType;
	}

	public String getKeyType()
	{
		return keyType;
	}
}
