/*
 * Hashes the UTF-8 bytes of a value with SHA-1 and returns the 20-byte digest as standard Base64,
 * which is 28 characters. Any failure, including a null value, becomes a converter execution
 * error.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.error.DBHelperError;

import java.security.MessageDigest;
import java.util.Base64;

import org.w3c.dom.Element;

public class Sha1Converter implements IConverter {

	@Override
	public String convert(String value) {
		
		try { 
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] result = md.digest(value.getBytes("utf-8"));
			return Base64.getEncoder().encodeToString(result);			
		} catch(Exception ex) {		
			throw DBHelperError.CONVERTER_EXECUTION_ERROR.newException(this, "SHA1 Converter occured a Exception.", ex);
		}
	}

	@Override
	public void initialize(Element configElement) {
		
	}

}
