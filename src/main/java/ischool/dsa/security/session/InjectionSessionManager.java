/*
 * Issues self-contained session IDs that carry the user instead of storing sessions on the server.
 * serializeToSessionID stamps the user with the issue time, Java-serializes it, and wraps the
 * Base64 content plus an HMAC-SHA256 signature in a small SessionID XML string. getSession
 * reverses this: validSignature parses the XML and checks the signature before anything is
 * deserialized, then the embedded timestamp is compared with the timeout. Every instance built for
 * the same contract signs with the same key, either the configured CryptoKey or one shared random
 * key per application and contract.
 */
package ischool.dsa.security.session;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

import java.util.Base64;

public class InjectionSessionManager  implements ISessionManager {
	private static final String SessionTimestampKey="_session_timestamp";
	// 未設定 CryptoKey 時，同一個 Contract(Application + Contract 名稱)的 InjectionSessionManager 共用一把金鑰
	private static final ConcurrentHashMap<String, String> DEFAULT_KEYS = new ConcurrentHashMap<String, String>();
	/**
	 * Minutes a session ID stays valid, counted from the timestamp written into the user
	 * properties when it was issued.
	 */
	private int _timeout;	
	private String _key;
	/**
	 * Raw bytes of _key, used as the HMAC-SHA256 key for both signing and verifying; they come
	 * from the platform default charset, so issuing and checking instances must agree on it.
	 */
	private byte[] _crypto_key;	

	public InjectionSessionManager(IContract contract, Element config)
	{
		String errorMsg="初始化 SessionManager 錯誤(InjectionSessionManager)。";
		try
		{
			int timeout = 20;//預設 20 分鐘
	        try
	        {
	            // Any parse failure, such as a missing or non-numeric Timeout element, keeps the
	            // default.
	            timeout = Integer.parseInt(XmlUtil.getElementText(config, "Timeout"));
	        }
	        catch (Exception ex) { /*ignore*/ }
	        
			String key = XmlUtil.getElementText(config, "CryptoKey");
			// With no CryptoKey, the key is a random UUID created once per "application:contract"
			// string and cached statically, so all instances for that contract in this JVM verify
			// each other's IDs; a restart creates a new key and old IDs stop verifying.
			if(key.equals(""))
				key= DEFAULT_KEYS.computeIfAbsent(contract.getApplicationName() + ":" + contract.getName(), k -> UUID.randomUUID().toString());
	        
	        
			init(timeout,key);
		}
		catch(Exception ex)
		{
		    // Any setup failure is reported as ApplicationUnavailable, with the original exception
		    // as cause.
		    throw new DSAServerException(DSStatus.ApplicationUnavailable(errorMsg),ex);
		}
	}
	
	public InjectionSessionManager(int timeout,String key)
	{
		init(timeout,key);
	}	
	
	private void init(int timeout, String key)
	{
		_timeout=timeout;		
		_key = key;	
		_crypto_key = key.getBytes();
	}	
	
	public String addSession(IUserInfo user,Element securityToken) {
		// Nothing is kept server-side and the security token is not used; the returned string
		// itself is the session.
		return serializeToSessionID(user);
	}

	public void addSession(IUserInfo user,Element securityToken,String sessionid){
		
	}
	
	public IUserInfo getSession(String sessionId) {
		return deserializeFromSessionID(sessionId);
	}

	public String serializeToSessionID(IUserInfo user)
	{
		try
        {
			// 使用者屬性皆為字串(SQLRestrict、UserInfoHelper.toElement 以 getProperty 讀取)
			user.getProperties().setProperty(SessionTimestampKey, String.valueOf(new Date().getTime()));
			
            ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(memoryStream);
            // The whole user object is Java-serialized, so it must be Serializable; otherwise the
            // failure is wrapped as CredentialInvalid below.
            objStream.writeObject(user);
                      
            // 產生內容的 Base64 String
            Base64.Encoder encoder = Base64.getEncoder();

            byte[] binarySessionId = memoryStream.toByteArray(); 
            objStream.close();
                         
            StringBuilder sessionData = new StringBuilder();
            sessionData.append("<SessionID>");

            sessionData.append("<Content>");
            
            String content = encoder.encodeToString(binarySessionId);
            sessionData.append(content);
            
            sessionData.append("</Content>");
            sessionData.append("<Signature>");
            
            // 以金鑰做 HMAC 簽章
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_crypto_key, "HmacSHA256"));
            // The MAC covers the raw serialized bytes, not the Base64 text, and validSignature
            // recomputes it the same way.
            byte[] signature = mac.doFinal(binarySessionId);
            
            String signatureContent = encoder.encodeToString(signature);    
            sessionData.append(signatureContent);
            
            sessionData.append("</Signature>");
			sessionData.append("</SessionID>");				
            
            // The result looks like
            // <SessionID><Content>base64</Content><Signature>base64</Signature></SessionID>.
            return sessionData.toString();

        }
        catch (Exception ex)
        {
            String msg = "建立 Session 失敗(InjectionSessionManager)。";
            throw new DSAServerException(DSStatus.CredentialInvalid(msg),ex);
        }
	}
	
	/// <summary>
    /// 將 client 端轉送來的 Session 內容轉為等價的 IUserInfo
    /// </summary>
	private IUserInfo deserializeFromSessionID(String sessionId)
	{
		
		try
        {    
            // The signature is checked first, so readObject only ever sees bytes that were signed
            // with this key.
            byte[] binary = this.validSignature(sessionId);            

            ByteArrayInputStream memoryStream = new ByteArrayInputStream(binary);
            ObjectInputStream objStream = new ObjectInputStream(memoryStream);                    
            Object obj = objStream.readObject();
            

            if (!(obj instanceof IUserInfo))
            {
                throw new DSAServerException(DSStatus.CredentialInvalid("無法解析 Session 內容(! instanceof UserInfo)。"));
            }
            
            IUserInfo userInfo = (IUserInfo)obj;
            
            // A missing timestamp property makes parseLong fail, and that ends up in the generic
            // catch as CredentialInvalid.
            Date timestamp = new Date(Long.parseLong(userInfo.getProperties().getProperty(SessionTimestampKey)));

            Calendar expireFlag = Calendar.getInstance();
            // The cutoff is now minus the timeout. Example: with timeout 20, issued 10:00 and
            // checked 10:21, the cutoff is 10:01, which is after 10:00, so the session is
            // rejected; checked at 10:15, the cutoff is 09:55 and it passes.
            expireFlag.add(Calendar.MINUTE,-_timeout);
            
            if (expireFlag.getTime().after(timestamp))
            {
                throw new DSAServerException(DSStatus.SessionInvalid());
            }
            
            return userInfo;
            
        }
        catch (Exception ex)
        {
        	// Errors that already have a status, such as SessionInvalid, pass through unchanged,
        	// so callers can tell expiry apart from a bad credential.
        	if(ex instanceof DSAServerException)
        	{
        		throw (DSAServerException)ex;
        	}
        	else
        	{
	            String msg="取得 Session 失敗(InjectionSessionManager)。";
	            throw new DSAServerException(DSStatus.CredentialInvalid(msg),ex);
        	}
        }		
	}
	
	private byte[] validSignature(String sessionId )throws IOException,Exception
	{
		Element sessionIDElement=XmlHelper.parseXmlWithException(sessionId);
		
		// The MIME decoder skips line breaks and other non-alphabet characters, so Base64 that was
		// wrapped in transit still decodes.
		Base64.Decoder decoder = Base64.getMimeDecoder(); 
	
		String strContent = XmlUtil.getElementText(sessionIDElement, "Content");
		String strSignature = XmlUtil.getElementText(sessionIDElement, "Signature");
		
		byte[] binary = decoder.decode(strContent);
		byte[] signature = decoder.decode(strSignature);
				
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(_crypto_key, "HmacSHA256"));
        byte[] hash = mac.doFinal(binary);
        
        if(hash.length!=signature.length){
        	throw new DSAServerException(DSStatus.CredentialInvalid());
        }
        // MessageDigest.isEqual compares without stopping at the first differing byte; a length
        // mismatch above fails without echoing the signature.
        if(!MessageDigest.isEqual(hash, signature))
        {
        	throw new DSAServerException(DSStatus.CredentialInvalid(strSignature));
        }  
        return binary;
	}
	
	public void invalidateSession(String sessionid) {
		throw new DSAServerException(DSStatus.UnhandledException("Not Support"));

	}

	public int getTimeout() {
		return _timeout;
	}
	
	private String getKey()
	{
		return _key;
	}
	
	public static InjectionSessionManager copy(InjectionSessionManager sm)
	{
		// The copy keeps timeout and key, so IDs issued by the original still verify on the copy.
		return new InjectionSessionManager(sm.getTimeout(),sm.getKey());
	}

	public void cleanExpiredSession() {
		//do nothing
		
	}

	public void extendSessionExpired(String sessionid) {
		//do nothing
		
	}

}
