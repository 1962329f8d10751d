package ischool.dsa.client.token;

import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 提供 Internal 的 SecurityToken，給 DSA 伺服器之間 (負載平衡清單內) 的請求使用。
 */
public class InternalTokenProvider implements ITokenProvider {

	@Override
	public Element getSecurityToken() {
		Element token = XmlUtil.createElement("SecurityToken");
		token.setAttribute("Type", "Internal");
		return token;
	}
}
