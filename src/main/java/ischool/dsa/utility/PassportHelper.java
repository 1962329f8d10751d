/*
 * Builds and checks DSAPassport XML for a contract. Every createPassportElement overload ends in
 * the List variant, which fills in defaults along the way: version "1.0", an empty applicant and
 * an empty scope. The List variant builds the Content element from the contract's certificate
 * setup, the user and the client. It then signs the whole passport with the contract's key pair
 * from the server handler, through the handler that PassportHandlerFactory picks for the version.
 * Incoming passports are checked on their own by signature (an issuer's provider key or the local
 * contract key), by expiry and by authorized scope. Each check throws DSAServerException on
 * failure.
 */
package ischool.dsa.utility;

import ischool.dsa.application.IApplication;
import ischool.dsa.client.DSAPassport;
import ischool.dsa.client.DSApplicant;
import ischool.dsa.client.DSScope;
import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IClientInfo;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.security.passport.certificate.DSCertProviderFactory;
import ischool.dsa.security.passport.certificate.ICertProvider;
import ischool.dsa.security.passport.handler.IPassportHandler;
import ischool.dsa.security.passport.handler.PassportHandlerFactory;
import ischool.dsa.server.Server;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Passport 支援類別
 */
public class PassportHelper {

	/**
	 * Title of every DSAServiceException thrown by the List variant of createPassportElement.
	 */
	public static final String ERROR_TITLE = "PassportHelper.createPassportElement";
	
	/**
	 * Contract 不支援 Passport
	 */
	public static final String CODE_CONTRACT_NOT_SUPPORT = "001";
	
	/**
	 * 發出 Passport 時，簽章失敗。
	 */
	public static final String CODE_SIGN_ERROR = "002";
	
	/**
	 * Version the overloads use when none is given; it selects the signing handler from
	 * PassportHandlerFactory.
	 */
	public static final String DEFAULT_PASSPORT_VERSION = "1.0";
	
	/**
	 * Passes a single DSScope.empty() as the varargs, so the scope list holds one element.
	 */
	public static Element createPassportElement(IContract contract,IUserInfo userinfo,IClientInfo clientinfo){
		return createPassportElement(contract, userinfo, clientinfo, DEFAULT_PASSPORT_VERSION, DSApplicant.empty(), DSScope.empty());
	}
	
	public static Element createPassportElement(IContract contract,IUserInfo userinfo,IClientInfo clientinfo,DSScope... authedUnits){
		return createPassportElement(contract, userinfo, clientinfo, DEFAULT_PASSPORT_VERSION, DSApplicant.empty(), authedUnits);
	}
	
	public static Element createPassportElement(IContract contract,IUserInfo userinfo,IClientInfo clientinfo,String version,DSScope... authedUnits){
		return createPassportElement(contract, userinfo, clientinfo, version, DSApplicant.empty(), authedUnits);
	}
	
	/**
	 * Copies the varargs into a list; a null array becomes an empty list, not null.
	 */
	public static Element createPassportElement(IContract contract,IUserInfo userinfo,IClientInfo clientinfo,String version,DSApplicant applicant,DSScope... authedUnits){
		ArrayList<DSScope> units = new ArrayList<DSScope>();
		if (authedUnits != null)
		{
			for(DSScope unit : authedUnits){
				units.add(unit);
			}
		}
		return createPassportElement(contract, userinfo, clientinfo, version, applicant, units);
	}
	
	/**
	 * Order of work: check that the contract issues passports (error code 001), fetch the keys,
	 * build Content in a fixed child order, then sign (error code 002).
	 */
	public static Element createPassportElement(IContract contract,IUserInfo userinfo,IClientInfo clientInfo,String version,DSApplicant applicant,List<DSScope> authedUnits){
		CertificateSetup certSetup = contract.getCertificateSetup();
		if (!certSetup.isEnabled()){
			throw new DSAServiceException(ERROR_TITLE,CODE_CONTRACT_NOT_SUPPORT,"此 Contract 不發 Passport.");
		}
		
		// Key pair looked up by application and contract name; validLocalSignature reads the same
		// pair to verify.
		KeyPair keys = Server.getServerHandler().getContractKeyPair(contract.getApplicationName(), contract.getName());
		Element passport = XmlUtil.createElement("DSAPassport");
		passport.setAttribute("Encoding", Charset.defaultCharset().displayName());
		Element content = XmlUtil.addElement(passport, "Content");
		// PassportID is written empty at this point.
		XmlUtil.addElement(content, "PassportID", "");
		
		XmlUtil.addElement(content, "Issuer",getIssuer(contract));				
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		String issueInstance = Converter.toDateString(now);
		XmlUtil.addElement(content, "IssueInstant", issueInstance);
		// Timeout is in minutes. For example, a timeout of 30 with an issue time of 10:00 gives a
		// ValidTo of 10:30.
		int timeout = certSetup.getTimeout();
		cal.add(Calendar.MINUTE, timeout);			
		Date validTo = cal.getTime();
		String validToString = Converter.toDateString(validTo);
		XmlUtil.addElement(content, "ValidTo", validToString);
		
		String subject = userinfo.getUserName();
		XmlUtil.addElement(content, "Subject", subject);		
		XmlUtil.addElement(content, "AuthMethod", userinfo.getAuthMethod());
		// Concatenating with "" means a missing IPAddress is written as the text "null".
		XmlUtil.addElement(content, "RequesterIP",clientInfo.get("IPAddress") + "");
		
		Element roles = XmlUtil.addElement(content, "Roles");			
		for (String role :userinfo.getRoles()){
			XmlUtil.addElement(roles, "Role",role);
		}		
		Element attributes = XmlUtil.addElement(content, "Attributes");
		for (Object obj :userinfo.getProperties().keySet()){
			String key = String.valueOf(obj);
			// Each property key becomes a child element name, and its value defaults to "".
			XmlUtil.addElement(attributes, key,userinfo.getProperties().getProperty(key,""));
		}

		// 取得授權範圍的 Scope
		if (authedUnits != null){			
			// Authorized is created lazily, so a list whose scopes are all empty produces no
			// Authorized element.
			Element acRoot = null;
			for (DSScope unit : authedUnits){
				if (unit.isEmpty())
					continue;
				if (acRoot == null)
					acRoot = XmlUtil.addElement(content, "Authorized");
				XmlUtil.addElement(acRoot, "Scope", unit.toString());
			}
			
			// 如果 Applicant 不是空的
			if (applicant != null && !applicant.isEmpty())
			{
				// Applicant is written only inside the authedUnits != null block, after any
				// scopes.
				Element applicantElement = XmlUtil.addElement(content, "Applicant");
				XmlUtil.addElement(applicantElement,"ClientID", applicant.getClientID());
				XmlUtil.addElement(applicantElement,"Namespace", applicant.getNamespace());
				XmlUtil.addElement(applicantElement,"DisplayName", applicant.getDisplayName());
			}
		}
		
		// 依版本建立 Passport Handler
		IPassportHandler ph = PassportHandlerFactory.createInstance(version);
		// Any signing exception is wrapped as CODE_SIGN_ERROR with the cause kept.
		try {
			return ph.signElement(keys, passport);
		} catch (Exception ex) {
			throw new DSAServiceException(ERROR_TITLE,CODE_SIGN_ERROR,"簽章失敗.",ex);
		}
	}
	
	/**
	 * Contract 發出的 Passport 的 Issuer。
	 */
	public static String getIssuer(IContract contract){
		// 未設定 Issuer 時，以發行 Passport 的 Contract 名稱作為 Issuer。
		String issuer = contract.getCertificateSetup().getIssuer();
		// Falls back in stages. First the configured issuer. If that is empty, the application
		// name plus ":" plus the contract, e.g. "school:c". If that is still empty,
		// SERVER_NAME.app.contract.
		if (issuer.isEmpty()){
            String appName = contract.getApplicationName();
            IApplication app = Server.getApplication(appName);
            String dsnsName = app.getApplicationName();
            if (!dsnsName.isEmpty()){
                issuer = dsnsName + ":" + contract.getName();
            }						
        }
		if (issuer.isEmpty()){
            issuer = Server.SERVER_NAME + "." + contract.getApplicationName() + "." + contract.getName();
        }
		return issuer;
	}

	/**
	 * 驗證 Passport 是否被竄改過。
	 * @param passport
	 * @throws DSAServerException
	 */
	public static void validSignature(DSAPassport passport,Element issuerElement)throws DSAServerException{
		// The provider is built outside the try, so its exceptions are not turned into
		// CredentialInvalid.
		ICertProvider provider = DSCertProviderFactory.createInstance(issuerElement);
		try {
			// The handler is chosen by the passport's own version, so it matches how the passport
			// was signed.
			String version = passport.getVersion();
			IPassportHandler ph = PassportHandlerFactory.createInstance(version);
			ph.validSignature(provider.getPublicKey(),passport.getPassportTokenElement());
			
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Passport Signature."), ex);
		}
	}
	
	/**
	 * Verifies against this contract's own public key, from the pair createPassportElement signs
	 * with.
	 */
	public static void validLocalSignature(IContract _contract,DSAPassport passport,Element issuerElement) throws DSAServerException {		
		KeyPair kp = Server.getServerHandler().getContractKeyPair(_contract.getApplicationName(), _contract.getName());
		try {
			String version = passport.getVersion();
			IPassportHandler ph = PassportHandlerFactory.createInstance(version);
			ph.validSignature(kp.getPublic(), passport.getPassportTokenElement());
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Passport Signature."), ex);
		}
		
	}

	/**
	 * 驗證 Passport 是否過期，過期時丟出例外
	 * @param passport
	 * @throws DSAServerException 
	 */
	public static void validExpire(DSAPassport passport) throws DSAServerException{
		// A null ValidTo skips the expiry check.
		Date validTo = passport.getValidTo();
		if (validTo!=null){
			Date now = Calendar.getInstance().getTime();
			// Strictly before now; a ValidTo equal to the current instant still passes.
			if (validTo.before(now))
				throw new DSAServerException(DSStatus.PassportExpire());	
		}
	}

	/*
	 * 驗證 Passport 的授權範圍是否包含此 Contract
	 * 
	 */
	public static void validScopeAndApplicant(IContract _contract,DSAPassport passport,Element issuerElement,String fromContract)throws DSAServerException {
		// With no authorized scopes the check passes. Otherwise a scope matches when its
		// application equals this contract's application and it names no contract, or names this
		// contract or fromContract. Example: scope app "A" with contract "X" matches contract "Y"
		// called from "X".
		if (passport.getAuthorizedScopes().size()>0){
			boolean authed = false;
			String appName = _contract.getApplicationName();
			for (DSScope unit:passport.getAuthorizedScopes()){				
				if (unit.getApplication().equals(appName) && (!unit.isSpecifiedContract() || unit.getContract().equals(_contract.getName())|| unit.getContract().equals(fromContract))){
					authed = true;
					break;
				}					
			}
			if (!authed){
				String contractName = _contract.getName();
				// The error message names fromContract when one is given, otherwise this contract.
				if (!StringHelper.isNullOrEmpty(fromContract)){
					contractName = fromContract;
				}
				throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Passport Authorized Scope for " + appName + ":" + contractName));
			}				
		}
	}	
}
