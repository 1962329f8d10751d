package ischool.dsa.client.token;

import org.w3c.dom.Element;

public interface ITokenProvider {

	Element getSecurityToken();
}
