package ischool.dsa.core.cache;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.manager.server.AppParamMap;
import ischool.dsa.manager.server.ApplicationEntity;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.dal.ServerDAL;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.util.HashMap;

import org.w3c.dom.Element;

public class ParamCache{	
	private static HashMap<String,AppParamMap> _maps;
	private static HashMap<String,AppParamMap> _idMaps;
	
	static{
		reload();
	}
	
	public static void reload(){
		Connection connection = Server.getServerHandler().getServerConnection("ParamCache.reload");
		_maps = ServerDAL.getAppParams(connection);
		
		_idMaps = new HashMap<String,AppParamMap>();							
		try{
			for(ApplicationEntity app : ServerDAL.getAppEntities(connection))
			{
				for(String appName : _maps.keySet())
				{
					if (!app.getName().equals(appName)) continue;
						AppParamMap map = _maps.get(appName);
						String id = String.valueOf(app.getTag());
						_idMaps.put(id, map);								
				}									
			}			
		}catch(Exception ex){
			Server.getServerHandler().onServerConnectionError(connection);
			throw new DSAServerException(DSStatus.UnhandledException(ex.getMessage()),ex);
		}finally{
			Server.getServerHandler().closeServerConnection(connection);
		}	
	}
	
	
	public static String modify(String appName,String text){
		if (_maps==null)
			ParamCache.reload();
		
		AppParamMap map = _maps.get(appName);
		if (map!=null){									
			text = map.modify(text);						
		}		
		return text;
	}	
	
	public static Element modify(String appName,Element element){
		if (_maps==null)
			ParamCache.reload();
		
		AppParamMap map = _maps.get(appName);		
		if (map!=null){					
			element = map.modify(element);
		}		
		return element;
	}
	
	public static synchronized Element modify(int appid,Element element){
		if (_maps==null)
			ParamCache.reload();
		
		AppParamMap map = _idMaps.get(String.valueOf(appid));		
		if (map!=null){					
			element = map.modify(element);
		}		
		return element;
	}
	
	public static String modify(int appid,String text){
		if (_maps==null)
			ParamCache.reload();
		
		AppParamMap map = _idMaps.get(String.valueOf(appid));		
		if (map!=null){					
			text = map.modify(text);
		}		
		return text;
	}

	public static void clear(){
		_maps=null;
		_idMaps=null;
	}
	
	public static String toStr(){
		if (_maps==null)
			return "Param Cache is NULL";
		StringBuilder sb = new StringBuilder();		
		for(AppParamMap map : _maps.values()){
			for(String key : map.keySet()){
				sb.append(map.getApplicationName()+" key: "+key+" value: "+map.get(key)+"\n");						
			}
		}
		
		for(AppParamMap map : _idMaps.values()){
			for(String key : map.keySet()){
				sb.append(map.getApplicationName()+" key: "+key+" value: "+map.get(key)+"\n");						
			}
		}
		return sb.toString();
	}
}
