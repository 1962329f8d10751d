package ischool.dsa.security.enhanced;

import ischool.dsa.contract.IContract;
import ischool.dsa.core.UserInfo;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.enhanced.keysource.PublicKeyProvider;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

public class XmlUserInfoProvider implements IUserInfoProvider {

	private Element _config;

	public XmlUserInfoProvider(Element config) {
		_config = (Element) config.cloneNode(true);
	}

	@Override
	public IUserInfo authenticate(IContract contract, Element securityToken,
			int expireSecond) throws Exception {
		String username = XmlUtil.getElementText(securityToken, "UserName");

		Element e = XmlUtil.selectElementByAttribute(_config, "User", "Name",
				username, true);
		if (e == null)
			throw new Exception("Invalid user : " + username);

		String password = XmlUtil.getElementText(securityToken, "Password");

		Element pwdElement = XmlUtil.selectElement(e, "Password");
		if (pwdElement != null) {
			String pwd = pwdElement.getTextContent();

			if (password == null
					|| !MessageDigest.isEqual(
							pwd.getBytes(StandardCharsets.UTF_8),
							password.getBytes(StandardCharsets.UTF_8)))
				throw new Exception("Password mismatched.");
		}

		String tsString = XmlUtil.getElementText(securityToken, "Timestamp");

		Date d = Converter.toDate(tsString);

		Calendar now = Calendar.getInstance();
		Calendar ts = Calendar.getInstance();

		ts.setTime(d);
		ts.add(Calendar.SECOND, expireSecond);

		if (ts.before(now))
			throw new Exception("Timestamp was expired : " + tsString);

		Element publicKeyElement = XmlUtil.selectElement(e, "PublicKey");

		PublicKey pk = PublicKeyProvider.getPublicKey(username, publicKeyElement);

		String signString = username + password + tsString;

		String signature = XmlUtil.getElementText(securityToken,
				"SignatureValue");

		if (!KeyPairUtil.validSignature(pk, signString, signature))
			throw new Exception("Invalid security token signature.");

		UserInfo ui = new UserInfo(contract, "Enhanced");
		ui.setUserName(username);

		return ui;
	}

}
