package ischool.dsa.utility;

import ischool.dsa.core.UserInfo;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * 進行憑證處理
 */
public class PKIUtil {

	/**
	 * 
	 * 1.將使用者資訊(Subject、AuthMethod、Roles、Attributes)與有效期間加入 Content
	 * 2.以 kp 的私鑰對 Content 進行簽章
	 * 3.傳回 Passport 的 XMLElement
	 * 
	 * @param kp
	 * @param user
	 * @param issuer
	 * @param timeout 有效分鐘數
	 * @return
	 */
	public static Element generatePassportElement(KeyPair kp,UserInfo user ,String issuer ,int timeout){
			Element passport = XmlUtil.createElement("DSAPassport");
			passport.setAttribute("Encoding", Charset.defaultCharset().displayName());
			//產生 Content  Elemennt
			Element content = XmlUtil.addElement(passport, "Content");
			//加入 PassPortID
			XmlUtil.addElement(content, "PassportID", "");	
			// 設定 passPort 發申憑證單位
			XmlUtil.addElement(content, "Issuer",issuer);	
			Calendar cal = Calendar.getInstance();
			// 產生憑證期間的日期
			Date now = cal.getTime();
			// 憑證期間字串
			String issueInstance = Converter.toDateString(now);
			// 壓入
			XmlUtil.addElement(content, "IssueInstant", issueInstance);	
			// 將 時間 往後推幾分
			cal.add(Calendar.MINUTE, timeout);	
			// 計算出來有效日期
			Date validTo = cal.getTime();
			// 有效日期的字串
			String validToString = Converter.toDateString(validTo);
			// 壓入有效日期
			XmlUtil.addElement(content, "ValidTo", validToString);	
			//拿出 user 的名字 之後壓入 
			String subject = user.getUserName();
			//將使用者名字壓入
			XmlUtil.addElement(content, "Subject", subject);		
			//壓入登入時使用的方法
			XmlUtil.addElement(content, "AuthMethod", user.getAuthMethod());
			XmlUtil.addElement(content, "RequesterIP");		
			Element roles = XmlUtil.addElement(content, "Roles");			
			for (String role :user.getRoles()) {
				XmlUtil.addElement(roles, "Role",role);
			}			
			Element attributes = XmlUtil.addElement(content, "Attributes");
			for (Object obj :user.getProperties().keySet()) {
				String key = String.valueOf(obj);
				XmlUtil.addElement(attributes, key,user.getProperties().getProperty(key,""));
			}		
			//拿出私鑰，用於簽章
			PrivateKey myprikey = kp.getPrivate();
			//將產生出來的 Passport Content 的 Element 轉成文字
			String contentString = PropertyUtil.toSimpleElementString(content);	
			try {			
				//進行簽章
				String signature = KeyPairUtil.sign(myprikey, contentString);
				//將產生出來的簽章壓到 passport 裡面
				Element signElement = XmlUtil.addElement(passport, "ds:Signature",signature);
				signElement.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				//回傳一個簽章過的 passport 憑證
				return passport;
			} catch (Exception ex) {
				throw new RuntimeException("簽章失敗.",ex);
			}
	}
	
}
