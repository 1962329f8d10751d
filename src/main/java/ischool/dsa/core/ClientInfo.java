/*
 * Records the caller's address once, when the servlet request is wrapped. It uses the
 * X-Forwarded-For header when present, else the socket's remote address, and stores it under
 * IPAddress.
 */
package ischool.dsa.core;

import ischool.dsa.interfaces.IClientInfo;

import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ClientInfo implements IClientInfo {
	private HashMap<String,Object> _info;

	public ClientInfo(HttpServletRequest request){
		_info = new HashMap<String,Object>();
		// The header is stored whole, so a proxy chain such as "a, b" is kept as one string.
		String ipaddress = request.getHeader("X-Forwarded-For");
		if (ipaddress == null)
			ipaddress = request.getRemoteAddr();
		_info.put("IPAddress", ipaddress);
	}

	@Override
	public Object get(String key) {
		return _info.get(key);
	}

	@Override
	public Set<String> keys() {
		return _info.keySet();
	}
}
