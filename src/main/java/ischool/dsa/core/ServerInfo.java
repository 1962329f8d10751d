package ischool.dsa.core;

import ischool.dsa.interfaces.IServerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ServerInfo implements IServerInfo {
	private HashMap<String,String> _info;
	private static String _local_name = null;
	private static String _local_addr = null;
	private static int _local_port = -1;
			
	public ServerInfo(HttpServletRequest request){
		initHostInfo(request);
		_info = new HashMap<String,String>();		
		_info.put("LocalName", _local_name);
		_info.put("IPAddress", _local_addr);
		_info.put("Port", String.valueOf(_local_port));
	}
	
	private static synchronized void initHostInfo(HttpServletRequest request){			
		if (_local_name==null)
			_local_name = request.getLocalName();		
		if (_local_addr==null)
			_local_addr = request.getLocalAddr();
		if (_local_port==-1)
			_local_port = request.getLocalPort();
	}		

	public static synchronized void resetHostInfo(){
		_local_name = null;
		_local_addr = null;
		_local_port = -1;
	}
	
	@Override
	public Object get(String key) {		
		return _info.get(key);
	}

	@Override
	public Set<String> keys() {		
		return _info.keySet();
	}

	@Override
	public Collection<Object> values() {
		Collection<Object> objs = new ArrayList<Object>();
		for(String value : _info.values())
			objs.add(value);			
		return objs;
	}
}
