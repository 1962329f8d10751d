/*
 * Unwraps an encrypted request envelope and builds an encrypted response envelope, keeping the
 * keys for one exchange in instance fields. decryptRequest uses the server private key to recover
 * an AES secret key, then uses that key to decrypt the client's public key XML and the request
 * body. encryptResponse encrypts the whole response under the secret key; in dynamic mode it first
 * makes a new key and sends it encrypted with the client's public key. One of the init methods
 * must run before decryptRequest, and decryptRequest must run before encryptResponse, because it
 * fills the client key and secret key fields.
 */
package ischool.dsa.security.crypto;

import ischool.dsa.contract.IContract;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.AESHelper;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.UUID;

import org.w3c.dom.Element;

public class CryptoHandler implements ICryptoHandler
{
	public static final String CRYPTO_TOKEN = "CryptoToken";
	public static final String CIPHER_TOKEN = "Cipher";
	
	public static final String PUBLIC_KEY_TOKEN = "PublicKey";
	public static final String SECRET_KEY_TOKEN = "SecretKey";
	
	public static final String DYNAMIC = "dynamic";
	public static final String STATIC = "static";
	
	/**
	 * Server key pair set by either init overload; only its private half is used here, to decrypt
	 * the SecretKey element.
	 */
	private KeyPair _keys ;
	/**
	 * Filled by decryptRequest and read by encryptResponse, so one instance carries state from a
	 * request to its response.
	 */
	private PublicKey _clientPublicKey;
	/**
	 * Compared case-insensitively with DYNAMIC; any other value makes the response reuse the
	 * request's secret key.
	 */
	private String _cryptoType;
	private String _secretKey;
	
	public CryptoHandler(String cryptoType)
	{
		_cryptoType = cryptoType;
	}
	
	@Override
	public DSRequest decryptRequest(DSRequest req)
	{
		/*
		<system>
			<Header>
				<CryptoToken>
					<Cipher></Cipher><!-- 以密鑰(SecretKey) AES 加密的請求內容 -->
					<SecretKey></SecretKey><!-- 以公鑰加密的密鑰 -->
					<PublicKey></PublicKey><!-- 以密鑰加密的 Client PublicKey XML -->
				</CryptoToken>
			</Header>
		</system>
		*/
		Element header = req.getHeader();
		Element cryptoToken = XmlUtil.selectElement(header, CRYPTO_TOKEN);
		
		String cipherToken = XmlUtil.getElementText(cryptoToken, CIPHER_TOKEN);
		String secretKey = XmlUtil.getElementText(cryptoToken, SECRET_KEY_TOKEN);
		String publicKey = XmlUtil.getElementText(cryptoToken, PUBLIC_KEY_TOKEN);
		
		try
		{
			// The secret key must be recovered first because both the client public key and the
			// cipher are AES-encrypted under it.
			_secretKey = KeyPairUtil.decrypt(_keys.getPrivate(), secretKey);
		}
		catch(Exception ex)
		{
			// Each stage throws its own DecryptionError message, so the failing step can be told
			// apart.
			throw new DSAServerException(DSStatus.DecryptionError("Decrypt Secret Key Error."),ex); 
		}
		
		try
		{
			publicKey = AESHelper.decrypt(publicKey , _secretKey);
		}
		catch(Exception ex)
		{
			throw new DSAServerException(DSStatus.DecryptionError("Decrypt Client Public Key Error."),ex);
		}
		
		try
		{
			_clientPublicKey = KeyPairUtil.loadPubKey(XmlHelper.parseXml(publicKey));	
		}
		catch(Exception ex)
		{
			throw new DSAServerException(DSStatus.DecryptionError("Load Client Public Key Error."),ex);
		}
		
		try
		{
			String original = AESHelper.decrypt(cipherToken ,_secretKey);
			// The decrypted text is parsed into a new request object; req itself is not changed.
			return new DSRequest(original);
		}
		catch(Exception ex)
		{
			throw new DSAServerException(DSStatus.DecryptionError("Decrypt Cipher Error."),ex);
		}
	}

	@Override
	public DSResponse encryptResponse(DSResponse rsp,Logger logger)
	{
		try
		{
			// A fresh response holds only the CryptoToken; the caller's whole response is carried
			// inside its Cipher element.
			DSResponse response = new DSResponse();
			Element header = response.getHeader();
			Element cryptoToken = XmlUtil.addElement(header,CRYPTO_TOKEN);
			
			if (_cryptoType.equalsIgnoreCase(DYNAMIC))
			{
				// Dynamic mode makes a new random key for each response and sends it encrypted
				// with the client's public key.
				_secretKey = UUID.randomUUID().toString();
				String encodedKey = KeyPairUtil.encrypt(_clientPublicKey,_secretKey) ;
				XmlUtil.addElement(cryptoToken,SECRET_KEY_TOKEN,encodedKey);
			} 
			
			// TODO: static SecretKey 需事前取得
			if(_secretKey == null
			)
				throw new Exception("Secret Key cannot be null.");
			
			// Version, Mode and log fields are added to rsp before getXML, so they are encrypted
			// along with the body.
			Element oriHeader = rsp.getHeader();
			XmlUtil.addElement(oriHeader, "Version", Server.Version);
			XmlUtil.addElement(oriHeader, "Mode", Server.SERVER_MODE.toString());
			// LogID and ProcessTime are included only when server logging is enabled.
			if(Server.getServerHandler().getLogConfig().isLogEnabled())
			{
				XmlUtil.addElement(oriHeader, "LogID", logger.getIdentity());
				XmlUtil.addElement(oriHeader, "ProcessTime", String.valueOf(logger.getProcessTime()));
			}
			String original = rsp.getXML();
			String encryptedContent = AESHelper.encrypt(original,_secretKey); 
			XmlUtil.addElement(cryptoToken,CIPHER_TOKEN,encryptedContent);
			
			return response;
		}
		catch (Exception ex)
		{
			// Any failure, including the null-key check, becomes an EncryptionError that carries
			// the exception's message.
			throw new DSAServerException(DSStatus.EncryptionError(ex.getMessage()),ex);
		}
	}

	@Override
	public void init(IContract contract)
	{
		// The key pair is looked up by the contract's application name and contract name.
		_keys = Server.getServerHandler().getContractKeyPair(contract.getApplicationName(), contract.getName());
	}
	
	public void init(KeyPair keys)
	{
		_keys = keys;
	}
}
