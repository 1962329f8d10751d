package ischool.dsa.core;

import ischool.dsa.core.cache.ParamCache;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ResourceProvider implements IResourceProvider{
	private Map<String, Element> _resource_cache;
	private IResourceProvider _preResources;
	private String _appName;
	
	public ResourceProvider(String appName,Element serviceResource){								
		_resource_cache = new HashMap<String, Element>();
		_appName = appName;
		//因為serviceDefinition可能沒有Resource,所以要作這個check.!
		if (serviceResource==null)
			return;
		for(Element each : XmlUtil.selectElements(serviceResource, "Resource")){
			_resource_cache.put(each.getAttribute("Name"), each);
		}							
	}
	
	public ResourceProvider(String appName, Element globalResource,Element ServiceResource){
		_resource_cache = new HashMap<String, Element>();		
		_appName = appName;
		_preResources = new ResourceProvider(appName,globalResource);
		for(Element each : XmlUtil.selectElements(ServiceResource, "Resource")){
			_resource_cache.put(each.getAttribute("Name"), each);
		}							
	}
	
	public ResourceProvider(String appName, IResourceProvider globalResource,Element ServiceResource){  
		_preResources = globalResource;		
		_appName = appName;
		_resource_cache = new HashMap<String, Element>();
		for(Element each : XmlUtil.selectElements(ServiceResource, "Resource")){
			_resource_cache.put(each.getAttribute("Name"), each);
		}							
	}

	@Override
	public synchronized boolean contains(String name) {
		if (_resource_cache.containsKey(name))
		   return true;
		else
		   if (_preResources!=null)
			   return _preResources.contains(name);				   
		return false;
	}
	
	@Override
	public synchronized Element get(String name) {	
		Element resource = null; 
		if (_resource_cache.containsKey(name))
			   resource = _resource_cache.get(name);
			else
			   if (_preResources!=null)
				   resource = _preResources.get(name);
		
		if (resource!=null)		
			resource = ParamCache.modify(_appName, resource);		
		
		return resource;
	}
	
	public Map<String, Element> listResource(){
		return _resource_cache;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(String each : _resource_cache.keySet()){
			sb.append(XmlHelper.convertToString(_resource_cache.get(each),true)+"\n");
		}
		
		if (_preResources!=null)	
			sb.append(_preResources.toString());			
		return sb.toString();
	}

}
