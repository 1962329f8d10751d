package ischool.dsa.utility;

import ischool.dsa.client.ContractConnection;
import ischool.dsa.client.token.InternalTokenProvider;

import org.w3c.dom.Element;

/**
 * 以固定的 SecurityToken 連到一個 access point；工作交給 ContractConnection。
 */
public class DSConnection {

	private ContractConnection _connection;

	/**
	 * @param accessPoint contract 網址，或 DAD 名稱 "application[:contract]"
	 * @param securityToken 每個請求所帶的 SecurityToken
	 */
	public DSConnection(String accessPoint, Element securityToken) {
		_connection = new ContractConnection(accessPoint);
		_connection.connect(() -> securityToken, false);
	}

	/**
	 * 以 Internal token 連到 url (負載平衡清單中的 DSA 伺服器)。
	 */
	public static DSConnection createInternalConnection(String url) {
		return new DSConnection(url, new InternalTokenProvider().getSecurityToken());
	}

	public DSResponse sendRequest(String serviceName, DSRequest request) {
		return _connection.sendRequest(serviceName, request);
	}
}
