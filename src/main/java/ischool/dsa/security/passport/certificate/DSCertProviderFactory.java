package ischool.dsa.security.passport.certificate;

import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class DSCertProviderFactory {
	public static ICertProvider createInstance(Element issuerElement){
		Element certProviderElement = XmlUtil.selectElement(issuerElement , "CertificateProvider");
		if( certProviderElement == null )
		{
			return new DSNSCertProvider(issuerElement.getAttribute("Name"));
		}
		
		String content = certProviderElement.getTextContent();
		String type = certProviderElement.getAttribute("Type");

		if(type.equalsIgnoreCase("HttpGet"))
		{
			return new HttpGetCertProvider(content);
		}
		
		
		return new DSNSCertProvider(content);
	}
}
