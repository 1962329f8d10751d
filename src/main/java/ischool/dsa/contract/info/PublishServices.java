/*
 * Answers public requests about the caller's own application: contract and application public
 * keys, contract and service lists, contract usage, the application URL, echo, notifications,
 * identity checks and passport probes. Each method reads XML from this.request.getContent() and
 * finds the application through the calling contract (this.contract) and Server. It writes one
 * element through this.response.setContent. Failures are reported by throwing DSAServiceException
 * with one of the code constants. The methods keep no state of their own; they share only the
 * inherited request, response, contract and clientInfo, and need no call order.
 */
package ischool.dsa.contract.info;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.dma.notify.Notification;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.server.Server;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.InheritHelper;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.UserInfoHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;
import ischool.uds.ContractInformation;
import ischool.uds.IUDSEngine;
import ischool.uds.UDSFactory;

import java.security.KeyPair;
import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * Every public method is a service entry point with no parameters. Input comes from the inherited
 * request and output goes to the inherited response. The calling contract decides which
 * application is searched.
 */
public class PublishServices extends DocumentService {
	/**
	 * DSA 自身公開憑證，目前先放空值
	 */
	public final static String DSA_CERTIFICATE = "";

	/**
	 * 表示公開金鑰的值的編碼為 PKCS8
	 */
	public final static String RSA_KEY_VALUE = "PKCS8";

	/**
	 * Codes handed to DSAServiceException so clients can tell failure kinds apart; 401, 404 and
	 * 405 are raised by the methods below.
	 */
	public final static String ERROR_MISSING_PARAMETER = "401";
	public final static String ERROR_INVALID_SIGNATURE = "402";
	public final static String ERROR_GET_PUBLIC_KEY = "403";
	public final static String ERROR_CONTRACT_NOT_FOUND = "404";
	public final static String ERROR_DECRYPT = "405";

	/**
	 * 取出指定 Contract 的公開金鑰。 範例 <code>
	 * <Request>
	 *     <Contract>{Contract Name}</Contract>
	 *     <Format>{Public Key Encode Method, PKCS8 or other}</Format>
	 * </Request>
	 * </code><br />
	 * 回應結構（Format 不是 PKCS8 時） <code>
	 * <DSACertificate>
	 *     <Content>
	 *         <CertificateID>{Certificate ID (optional)}</CertificateID>
	 *         <Issuer>{Issuer Name(Optional)}</Issuer>
	 *         <ValidFrom>{Valid From(Optional)}</ValidFrom>
	 *         <ValidTo>{Valid To(Optional)}</ValidTo>
	 *         <Subject>{Subject Name(Optional)}</Subject>
	 *         <PublicKey Type="{Public Key Type}">{Public Key}</PublicKey>
	 *     </Content>
	 *     <ds:Signature ></ds:Signature> (Optional)
	 * </DSACertificate>
	 * </code>
	 */
	public void getPublicKeyInfo() {
		this.disableLog();

		// A null root means no request body was sent, and it is rejected before any lookup.
		Element req = this.request.getContent();

		IContract c = (IContract) this.contract;

		if (req == null) {
			throw new DSAServiceException(this, ERROR_MISSING_PARAMETER,
					"必須要有根節點");
		}

		String contractName = XmlUtil.getElementText(req, "Contract");
		String format = XmlUtil.getElementText(req, "Format");

		// The target is looked up only within the caller's own application, so a contract of
		// another application with the same name is not reached here.
		IContract targetContract = Server.getApplication(
				c.getApplicationName()).getContract(contractName);

		if (targetContract == null) {
			throw new DSAServiceException(this, ERROR_CONTRACT_NOT_FOUND,
					"找不到指定的 Contract : " + contractName);
		}

		CertificateSetup certSetup = targetContract.getCertificateSetup();

		// The key pair comes from the server handler, keyed by application and contract name, not
		// from the certificate setup; certSetup only supplies the issuer.
		KeyPair keys = Server.getServerHandler().getContractKeyPair(
				c.getApplicationName(), targetContract.getName());

		// The match ignores case, so "pkcs8" also selects the bare public-key element. Any other
		// value, including an empty one, builds the DSACertificate structure instead.
		if (format.equalsIgnoreCase(RSA_KEY_VALUE)) {
			// 回應 X509 的公鑰內容
			Element e = KeyPairUtil.genPubKeyElement(keys);
			this.response.setContent(e);

		} else {
			// 組成 XML 格式

			String issuer = certSetup.getIssuer();
			
			// When both the configured issuer and the requested name are empty, the issuer becomes
			// a dotted name of server, application and contract; for example server S, application
			// A and contract C give "S.A.C".
			if(issuer.isEmpty() && contractName.isEmpty())
				issuer = Server.SERVER_NAME + "." + 
					targetContract.getApplicationName() + "." +
					targetContract.getName();
			
			Element certElement = XmlUtil.createElement("DSACertificate");

			Element content = XmlUtil.addElement(certElement, "Content");

			// CertificateID, ValidFrom and ValidTo are always written empty, and Subject repeats
			// the issuer.
			XmlUtil.addElement(content, "CertificateID", "");
			XmlUtil.addElement(content, "Issuer", issuer);
			XmlUtil.addElement(content, "ValidFrom", "");
			XmlUtil.addElement(content, "ValidTo", "");
			XmlUtil.addElement(content, "Subject", issuer);

			// Converter encodes the public key object as Base64, and the attribute below marks its
			// type as RSA.
			Element publicKeyElement = XmlUtil.addElement(content, "PublicKey",
					Converter.toBase64String(keys.getPublic()));

			publicKeyElement.setAttribute("Type", "RSA");

			// 這邊要寫簽章，在剛開始這邊會是空白。
			Element signElement = XmlUtil.addElement(certElement, "ds:Signature");
			
			// The signature element is left without content; only the ds namespace prefix is
			// declared on it so the prefixed element name resolves.
			signElement.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

			this.response.setContent(certElement);
		}
	}

	/**
	 * 取得目前應用系統的公開金鑰
	 */
	public void getApplicationPublicKeyInfo() {
		IContract c = (IContract) this.contract;

		String applicationName = c.getApplicationName();

		// Unlike getPublicKeyInfo, this always uses the application-level key pair and ignores any
		// request content.
		KeyPair kp = Server.getServerHandler().getApplicationKeyPair(
				applicationName);

		Element e = KeyPairUtil.genPubKeyElement(kp);

		this.response.setContent(e);
	}

	/**
	 * 回應送上來的資料內容
	 */
	public void echo() {
		Element echo = XmlUtil.createElement("Echo");
		Element content = this.request.getContent();

		if (content != null) {
			// The content is serialized so that an empty root, which serializes exactly to
			// "<Request/>", yields an empty Echo element instead of echoing the bare root; any
			// other content is appended whole.
			String reqString = XmlHelper.convertToString(content);

			if (!reqString.equals("<Request/>")) {
				XmlUtil.appendElement(echo, content);
			}
		}

		this.response.setContent(echo);

		// disableLog runs here after the response is set, whereas getPublicKeyInfo and checkNotify
		// call it first.
		this.disableLog();
	}

	/**
	 * 取得應用系統的 DSA URL。
	 */
	public void getURL() {
		// The URL comes from the raw context, so the request body plays no part.
		String url = this.getRawContext().getApplicationUrl();
		Element rsp = XmlUtil.createElement("Application");
		XmlUtil.addElement(rsp, "URL", url);
		this.response.setContent(rsp);
	}

	/**
	 * 確認合約是否存在
	 */
	public void checkContractExist() {
		Element req = this.request.getContent();
		String targetContractName = XmlUtil.getElementText(req, "Contract");

		// Only an empty name is rejected. An unknown name is not an error and simply reports
		// Exists as false.
		if (targetContractName.isEmpty()) {
			throw new DSAServiceException("CheckContractExists", "001",
					"Contract can not be empty.");
		}

		IContract ct = (IContract) this.contract;

		IContract target = Server.getServerHandler()
				.getApplication(ct.getApplicationName())
				.getContract(targetContractName);

		Element rsp = XmlUtil.createElement("Result");
		// For example, a known contract gives <Exists>true</Exists> and an unknown one gives
		// <Exists>false</Exists>.
		XmlUtil.addElement(rsp, "Exists", String.valueOf(target != null));

		this.response.setContent(rsp);
	}

	/**
	 * 取得 Contract 列表
	 */
	public void listContract() {
		IContract ct = (IContract) this.contract;

		IApplication app = Server.getServerHandler().getApplication(
				ct.getApplicationName());

		Element rsp = XmlUtil.createElement("ContractList");

		for (IContract contract : app.getContracts()) {
			String contractName = contract.getName();

			// Every contract returned by getContracts is cast to IPhysicalContract to read its
			// visibility and parent name.
			IPhysicalContract pc = (IPhysicalContract) contract;
			
			// 不可見，不出現在清單中
			if(pc.isVisiable() == false)
				continue;
			
			Element contractElement = XmlUtil.addElement(rsp, "Contract");
			contractElement.setAttribute("Name", contractName);
			String parent = pc.getParentContractName();
			
			// Extends is written only when a parent name is set, so a contract without a parent
			// carries just Name and Type.
			if(!parent.isEmpty()) {
				contractElement.setAttribute("Extends", parent);
			}

			contractElement.setAttribute("Type", "Physical");
		}

		// Search UDS Contract
		if (app.allowUDS()) {
			// UDS contracts are listed only when the application allows UDS. The connection is
			// opened per call and closed in the finally block even if the UDS engine throws.
			Connection connection = app.newDefaultConnection();
			try {
				IUDSEngine uds = UDSFactory.createUDSEngine(connection);
				for (ContractInformation contract : uds.listContract()
						.listContract()) {
					// UDS entries are not filtered by visibility, and they follow all physical
					// entries in the list.
					Element contractElement = XmlUtil.addElement(rsp, "Contract");
					contractElement.setAttribute("Name", contract.getName());
					contractElement.setAttribute("Type", "UDS");
					String parent = contract.getParentContractName();
					
					if(!parent.isEmpty()) {
						contractElement.setAttribute("Extends", parent);
					}
				}
			} finally {
				ConnectionUtil.closeConnection(connection);
			}
		}

		this.response.setContent(rsp);
	}

	/**
	 * 取得指定 Contract 的服務列表
	 */
	public void listService() {
		IContract ct = (IContract) this.contract;

		IApplication app = Server.getServerHandler().getApplication(
				ct.getApplicationName());

		Element req = this.request.getContent();
		String contractName = XmlUtil.getElementText(req, "Contract");

		IContract contract = app.getContract(contractName);
		
		// 合約找不到，或是不可見（不可見的合約禁止載入）。
		if (contract == null) {
			throw new DSAServiceException("listService", ERROR_CONTRACT_NOT_FOUND,
					"Contract not found : " + contractName);
		}
		
		// 只有 Physical 才有不可見的狀況。
		if(contract instanceof IPhysicalContract) {
			// An invisible physical contract raises the same not-found error as a missing one, so
			// callers cannot tell the two apart.
			if(((IPhysicalContract)contract).isVisiable() == false)
				throw new DSAServiceException("listService", ERROR_CONTRACT_NOT_FOUND,
						"Contract not found : " + contractName);
		}

		IRecursivePackage rp = contract.listServices();

		Element rsp = rp.listServiceNameElement();
		
		// rsp is passed to InheritHelper.removeDisinherit together with the contract name before
		// it is sent, so the client receives whatever that call leaves in the element.
		InheritHelper.removeDisinherit(contractName, rsp);

		this.response.setContent(rsp);
	}

	/**
	 * 等待指定 Key 的通知，有通知時回應其內容。
	 */
	public void checkNotify() {
		this.disableLog();

		Element req = this.request.getContent();

		String version = XmlUtil.getElementText(req, "Version");
		String key = XmlUtil.getElementText(req, "Key");

		if (key.isEmpty()) {
			throw new DSAServiceException("CheckNotify", "001",
					"Key can not be empty.");
		}

		Notification n = null;

		// This is a long poll with up to 25 checks, each followed by a 10-second sleep while
		// nothing arrives. A request that never finds a notification therefore waits about 250
		// seconds before returning.
		for (int i = 0; i < 25; i++) {
			n = this.checkNotify(key, version);

			if (n != null)
				break;

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}

		// If no notification appeared within the polling window, no content is set on the
		// response.
		if (n != null) {
			this.response.setContent(n.toXml());
		}
	}

	public void addNotification() {
		Element req = this.request.getContent();

		String version = XmlUtil.getElementText(req, "Version");
		String key = XmlUtil.getElementText(req, "Key");
		String info = XmlUtil.getElementText(req, "Information");
		// Here the key is not checked for emptiness, unlike in checkNotify. The key, version and
		// text go to the inherited notify, matching the key and version that checkNotify polls
		// with.
		this.notify(key, version, info);
	}

	/**
	 * 取得 contract 的使用說明，包含服務說明範例。
	 */
	public void getContractUsage() {
		IContract c = (IContract) this.contract;
		String appName = c.getApplicationName();

		// The lookup is restricted to the caller's application, and the application comment is
		// returned alongside the contract usage.
		IApplication app = Server.getApplication(appName);
		String appComment = app.getComment();

		Element req = this.request.getContent();

		String targetContractName = XmlUtil.getElementText(req, "Contract");
		IContract targetContract = app.getContract(targetContractName);

		if (targetContract == null) {
			throw new DSAServiceException(this, ERROR_CONTRACT_NOT_FOUND,
					"Contract not found : " + targetContractName);
		}

		String contractUsage = targetContract.getUsage();

		Element e = XmlUtil.createElement("Response");
		XmlUtil.addElement(e, "ApplicationComment", appComment);
		XmlUtil.addElement(e, "ContractUsage", contractUsage);

		this.response.setContent(e);
	}

	/**
	 * 進行身分確認
	 */
	public void identify() {
		Element req = this.request.getContent();

		if (req == null) {
			throw new DSAServiceException(this, ERROR_MISSING_PARAMETER,
					"Content could not be empty.");
		}

		String encryption = XmlUtil.getElementText(req, "Encryption");

		if (StringHelper.isNullOrWhiteSpace(encryption)) {
			throw new DSAServiceException(this, ERROR_MISSING_PARAMETER,
					"Encryption could not be empty.");
		}

		String decryption = XmlUtil.getElementText(req, "Decryption");

		if (StringHelper.isNullOrWhiteSpace(decryption)) {
			throw new DSAServiceException(this, ERROR_MISSING_PARAMETER,
					"Decryption could not be empty.");
		}

		String contractName = XmlUtil.getElementText(req, "Contract");

		IContract c = (IContract) this.contract;

		String applicationName = c.getApplicationName();

		KeyPair kp;

		// A blank contract name selects the application key pair. Otherwise the contract must
		// exist in the caller's application before its key pair is used.
		if (StringHelper.isNullOrWhiteSpace(contractName)) {
			kp = Server.getServerHandler().getApplicationKeyPair(
					applicationName);
		} else {
			IApplication app = Server.getApplication(applicationName);

			IContract targetContract = app.getContract(contractName);

			if (targetContract == null) {
				throw new DSAServiceException(this, ERROR_CONTRACT_NOT_FOUND,
						"Contract not found : " + contractName);
			}

			kp = Server.getServerHandler().getContractKeyPair(applicationName,
					contractName);
		}

		String d;

		try {
			// Encryption is decrypted with the selected private key, and any failure inside
			// KeyPairUtil is wrapped as error 405 with the cause attached.
			d = KeyPairUtil.decrypt(kp.getPrivate(), encryption);
		} catch (Exception ex) {
			throw new DSAServiceException(this, ERROR_DECRYPT,
					"Decrypting occured a Exception.", ex);
		}

		Element rsp = XmlUtil.createElement("Response");

		// Success requires the decrypted text to equal the Decryption field ignoring case; for
		// example, decrypted "AbC" matches "abc". A mismatch raises the same 405 code as a
		// decryption failure.
		if (d.equalsIgnoreCase(decryption)) {
			XmlUtil.addElement(rsp, "Succeed");
			this.response.setContent(rsp);
		} else {
			throw new DSAServiceException(this, ERROR_DECRYPT,
					"Identify invalid.");
		}
	}

	/**
	 * 探查通行證
	 */
	public void detectPassport() {
		Element passport = this.request.getContent();

		if (passport == null) {
			throw new DSAServiceException("DetectPassport", ERROR_MISSING_PARAMETER,
					"Missing Passport.");
		}

		// The passport is wrapped as <SecurityToken Type="Passport"> so the same token can be
		// handed to each contract's authenticate.
		Element stt = XmlUtil.createElement("SecurityToken");
		stt.setAttribute("Type", "Passport");
		XmlUtil.appendElement(stt, passport);

		// The client IP, when present in clientInfo, is passed as the location; otherwise an empty
		// string is used.
		Object ip = this.clientInfo.get("IPAddress");

		String location = "";

		if (ip != null) {
			location = ip.toString();
		}

		IContract ct = (IContract) this.contract;

		IApplication app = Server.getServerHandler().getApplication(
				ct.getApplicationName());

		Element rsp = XmlUtil.createElement("Response");

		// Each enabled contract gets an entry whether or not authentication succeeds.
		for (IContract contract : app.getContracts()) {
			// Disable Contract 跳開
			if (!contract.enabled())
				continue;

			Element contractElement = XmlUtil.addElement(rsp, "Contract");
			
			contractElement.setAttribute("Name", contract.getName());
			contractElement.setAttribute("Type", "Physical");

			try {
				ICertificate cert = contract.authenticate(stt, location);
				IUserInfo userInfo = cert.getUserInfo();
				Element userElement = UserInfoHelper.toElement(userInfo);
				XmlUtil.appendElement(contractElement, userElement);
				
				contractElement.setAttribute("Result", "Succeed");
				
			} catch (Exception e) {
				// Outside Develop mode, a failed contract keeps its entry with no Result attribute
				// and no message, so only Succeed is ever reported there.
				if(Server.SERVER_MODE == ServerMode.Develop) {
					contractElement.setAttribute("Result", "Failure");
					XmlUtil.addCDATASection(contractElement, "Message", e.getMessage());
				}
			}
		}

		// 開發模式下可以探到 UDS
		if (app.allowUDS() || Server.SERVER_MODE == ServerMode.Develop) {
			// In Develop mode the UDS contracts are probed even when the application does not
			// allow UDS.
			Connection connection = app.newDefaultConnection();
			try {
				IUDSEngine uds = UDSFactory.createUDSEngine(connection);
				for (ContractInformation contract : uds.listContract()
						.listContract()) {
					String contractName = contract.getName();
					Element contractElement = XmlUtil.addElement(rsp,
							"Contract");
					contractElement.setAttribute("Name", contractName);
					contractElement.setAttribute("Type", "UDS");
					// A UDS name that the application cannot resolve still leaves an entry with
					// only Name and Type, because the element is added before this lookup.
					IContract c = app.getContract(contractName);

					if (c == null) {
						continue;
					}

					try {
						ICertificate cert = c.authenticate(stt, location);
						IUserInfo userInfo = cert.getUserInfo();
						Element userElement = UserInfoHelper.toElement(userInfo);
						XmlUtil.appendElement(contractElement, userElement);
						
						contractElement.setAttribute("Result", "Succeed");
						
					} catch (Exception e) {
						if(Server.SERVER_MODE == ServerMode.Develop) {
							contractElement.setAttribute("Result", "Failure");
							XmlUtil.addCDATASection(contractElement, "Message", e.getMessage());
						}
					}
				}
			} finally {
				ConnectionUtil.closeConnection(connection);
			}
		}

		this.response.setContent(rsp);
	}
}
