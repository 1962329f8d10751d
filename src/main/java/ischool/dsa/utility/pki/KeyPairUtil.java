/*
 * Handles RSA keys in the RSAKeyValue XML form and uses them for string signatures, string
 * encryption and enveloped XML signatures. Keys are written by genPubKeyElement or
 * genPrivKeyElement and read back by loadPubKey or loadKeyPair, which both go through findKeyValue
 * and readValue. toBase64 and readValue convert between BigInteger and unsigned Base64. String
 * signatures use SHA1withRSA over default-charset bytes, while signElement and validElement both
 * pass the element through toRoot, so signing and checking digest the same namespace-aware copy
 * with its indentation removed.
 */
package ischool.dsa.utility.pki;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * RSA 金鑰的產生、XML 表示 (RSAKeyValue)、簽章、加解密，以及 XML 元素的 enveloped 簽章。
 * <p>
 * 金鑰的 XML 格式：
 * &lt;RSAKeyValue&gt;&lt;Modulus/&gt;&lt;Exponent/&gt;[&lt;P/&gt;&lt;Q/&gt;&lt;DP/&gt;&lt;DQ/&gt;&lt;InverseQ/&gt;&lt;D/&gt;]&lt;/RSAKeyValue&gt;，
 * 各值為不帶正負號、big-endian 的 Base64。
 */
public class KeyPairUtil {

	public static final int DEFAULT_KEY_SIZE = 2048;

	private static final String KEY_VALUE = "RSAKeyValue";
	private static final String SIGN_ALGORITHM = "SHA1withRSA";
	private static final String CIPHER = "RSA/ECB/PKCS1Padding";

	public static KeyPair generatorKeyPair() {
		return generatorKeyPair(DEFAULT_KEY_SIZE);
	}

	public static KeyPair generatorKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// A size the provider rejects raises InvalidParameterException, which is unchecked and
			// so is not caught below.
			generator.initialize(keySize);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException("Generate RSA key pair error.", ex);
		}
	}

	/**
	 * 公鑰與私鑰的 RSAKeyValue 元素。
	 */
	public static Element genPrivKeyElement(KeyPair keys) {
		Element e = genPubKeyElement(keys);
		// The CRT fields are read directly, so the private key must be an RSAPrivateCrtKey, or the
		// cast throws ClassCastException.
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) keys.getPrivate();
		XmlUtil.addElement(e, "P", toBase64(key.getPrimeP()));
		XmlUtil.addElement(e, "Q", toBase64(key.getPrimeQ()));
		XmlUtil.addElement(e, "DP", toBase64(key.getPrimeExponentP()));
		XmlUtil.addElement(e, "DQ", toBase64(key.getPrimeExponentQ()));
		XmlUtil.addElement(e, "InverseQ", toBase64(key.getCrtCoefficient()));
		XmlUtil.addElement(e, "D", toBase64(key.getPrivateExponent()));
		return e;
	}

	/**
	 * 只有公鑰的 RSAKeyValue 元素。
	 */
	public static Element genPubKeyElement(KeyPair keys) {
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		Element e = XmlUtil.createElement(KEY_VALUE);
		XmlUtil.addElement(e, "Modulus", toBase64(key.getModulus()));
		XmlUtil.addElement(e, "Exponent", toBase64(key.getPublicExponent()));
		return e;
	}

	/**
	 * 由含私鑰的 RSAKeyValue (或包含它的元素) 還原金鑰對。
	 */
	public static KeyPair loadKeyPair(Element element) {
		Element e = findKeyValue(element);
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			BigInteger modulus = readValue(e, "Modulus");
			BigInteger exponent = readValue(e, "Exponent");
			PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
			// The private key is rebuilt in CRT form, with Exponent reused as its public exponent.
			// A missing value makes readValue throw IllegalArgumentException before the factory is
			// called.
			PrivateKey privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, exponent,
					readValue(e, "D"), readValue(e, "P"), readValue(e, "Q"),
					readValue(e, "DP"), readValue(e, "DQ"), readValue(e, "InverseQ")));
			return new KeyPair(publicKey, privateKey);
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException("Load RSA key pair error.", ex);
		}
	}

	/**
	 * 由 RSAKeyValue 或包含它的元素 (例如回應內容、文件根元素) 取得公鑰。
	 */
	public static PublicKey loadPubKey(Element element) {
		Element e = findKeyValue(element);
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return factory.generatePublic(new RSAPublicKeySpec(readValue(e, "Modulus"), readValue(e, "Exponent")));
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException("Load RSA public key error.", ex);
		}
	}

	/**
	 * 以 SHA1withRSA 簽章，傳回 Base64。資料以系統預設編碼轉為 bytes (Passport 記錄於 Encoding 屬性)。
	 */
	public static String sign(PrivateKey key, String data) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(key);
			// sign and validSignature both use the JVM default charset, so text that two charsets
			// encode differently may fail to verify when signer and verifier differ.
			signature.update(data.getBytes(Charset.defaultCharset()));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException ex) {
			throw new RuntimeException("Sign data error.", ex);
		}
	}

	/**
	 * 驗證 sign 產生的簽章；簽章格式錯誤時也傳回 false。
	 */
	public static boolean validSignature(PublicKey key, String data, String signatureBase64) {
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initVerify(key);
			signature.update(data.getBytes(Charset.defaultCharset()));
			return signature.verify(Base64.getMimeDecoder().decode(signatureBase64));
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * 同 validSignature，公鑰為 Converter.toBase64String(PublicKey) 的字串。
	 */
	public static boolean validSignature(String publicKeyBase64, String data, String signatureBase64) {
		PublicKey key = Converter.fromBase64String(publicKeyBase64, PublicKey.class);
		return validSignature(key, data, signatureBase64);
	}

	/**
	 * RSA 加密 (UTF-8)，傳回 Base64。
	 */
	public static String encrypt(PublicKey key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 v1.5 padding limits the plaintext to the key's byte length minus 11, for example
		// 245 UTF-8 bytes for a 2048-bit key; longer data makes doFinal throw.
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * RSA 解密 Base64 的密文。
	 */
	public static String decrypt(PrivateKey key, String base64) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	/**
	 * 對元素做 enveloped XML 簽章 (RSA-SHA256)，ds:Signature 加在元素最後，傳回同一個元素。
	 * 簽章以元素本身為文件根計算，所以元素放進其他文件後仍可驗證。
	 */
	public static Element signElement(KeyPair keys, Element element) throws Exception {
		Element root = toRoot(element);

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The empty URI covers the whole copied document, and the enveloped transform leaves the
		// Signature element out of the digest, which is what lets it sit inside the signed
		// element.
		Reference reference = factory.newReference("",
				factory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				Collections.singletonList(reference));

		XMLSignature signature = factory.newXMLSignature(signedInfo, null);
		signature.sign(new DOMSignContext(keys.getPrivate(), root));

		Element signatureElement = findSignature(root);
		// Only the finished signature is imported into the caller's document; any indentation the
		// original element holds stays, and validElement strips it again through toRoot, so the
		// digest still matches.
		element.appendChild(element.getOwnerDocument().importNode(signatureElement, true));
		return element;
	}

	/**
	 * 驗證 signElement 的簽章，不正確時丟出 Exception。
	 */
	public static void validElement(PublicKey key, Element element) throws Exception {
		Element root = toRoot(element);
		Element signatureElement = findSignature(root);
		if (signatureElement == null)
			throw new Exception("Signature element not found.");

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The context is built with the given public key, so the check uses that key and no key
		// information carried in the signature.
		DOMValidateContext context = new DOMValidateContext(key, signatureElement);
		XMLSignature signature = factory.unmarshalXMLSignature(context);
		// validate checks both the signature value and the reference digest, so a change to the
		// signed content or to SignedInfo returns false here.
		if (!signature.validate(context))
			throw new Exception("Invalid XML signature.");
	}

	/**
	 * 將元素複製為一份獨立文件 (支援 namespace) 的根元素，並去掉元素之間只有空白的文字
	 * (縮排輸出時加入的)，讓簽章與驗證看到相同的內容。
	 */
	private static Element toRoot(Element element) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS and for the XML signature API,
		// and the XmlHelper parser does not provide it.
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// convertToString omits the XML declaration and writes no DOCTYPE, so the doctype ban set
		// above does not reject this input.
		String xml = XmlHelper.convertToString(element);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		removeIndent(root);
		return root;
	}

	private static void removeIndent(Element element) {
		boolean hasElementChild = false;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				hasElementChild = true;
		}

		Node child = element.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.ELEMENT_NODE)
				removeIndent((Element) child);
			else if (hasElementChild && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
				element.removeChild(child);
			child = next;
		}
	}

	private static Element findSignature(Element root) {
		// Returns the last ds:Signature in document order, which after signElement is the one just
		// appended; returns null when there is none.
		NodeList list = root.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (list.getLength() == 0)
			return null;
		return (Element) list.item(list.getLength() - 1);
	}

	private static Element findKeyValue(Element element) {
		if (element == null)
			throw new IllegalArgumentException("RSAKeyValue element is null.");
		// Accepts the element itself by plain node name or, in a namespace-aware tree, by local
		// name, so a prefixed ds:RSAKeyValue also matches.
		if (element.getNodeName().equals(KEY_VALUE) || element.getLocalName() != null && element.getLocalName().equals(KEY_VALUE))
			return element;

		// The descendant search tries the exact tag name first and then falls back to any
		// namespace by local name; the first match in document order is used.
		NodeList list = element.getElementsByTagName(KEY_VALUE);
		if (list.getLength() == 0)
			list = element.getElementsByTagNameNS("*", KEY_VALUE);
		if (list.getLength() == 0)
			throw new IllegalArgumentException("RSAKeyValue element not found.");
		return (Element) list.item(0);
	}

	private static BigInteger readValue(Element keyValue, String name) {
		String text = XmlUtil.getElementText(keyValue, name).trim();
		if (text.isEmpty())
			throw new IllegalArgumentException("RSAKeyValue/" + name + " is empty.");
		// Signum 1 reads the bytes as a positive number even when the top bit is set, which undoes
		// the sign-byte stripping done in toBase64.
		return new BigInteger(1, Base64.getMimeDecoder().decode(text));
	}

	private static String toBase64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// toByteArray adds a leading zero byte when the top bit is set; for example, a 2048-bit
		// modulus gives 257 bytes, and dropping that byte leaves the 256 unsigned bytes the format
		// expects.
		if (bytes.length > 1 && bytes[0] == 0)
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		return Base64.getEncoder().encodeToString(bytes);
	}
}
