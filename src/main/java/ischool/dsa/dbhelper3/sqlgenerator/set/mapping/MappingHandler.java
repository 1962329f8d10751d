package ischool.dsa.dbhelper3.sqlgenerator.set.mapping;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

public class MappingHandler
{
	private HashMap<String,Mapping> _mappings = new HashMap<String, Mapping>();
	private DefaultMapping _defaultMapping;
	
	public MappingHandler(Element mapElement,DBHelperContext context)
	{
		if(!XmlUtil.hasElement(mapElement,"DefaultMapping"))
		{
			DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this, "Missing DefaultMapping Element");
		}
		
		_defaultMapping = new DefaultMapping(XmlUtil.selectElement(mapElement,"DefaultMapping"),context);
		
		for(Element mElement : XmlUtil.selectElements(mapElement,"Mapping"))
		{
			Mapping m = new Mapping(mElement,context);	
			_mappings.put(m.getName(),m);
		}
	}
	
	public DefaultMapping getDefaultMapping()
	{
		return _defaultMapping;
	}
	
	public Mapping getMapping(String mappingName)
	{
		if(_mappings.containsKey(mappingName))
		{
			return _mappings.get(mappingName);
		}
		return null;
	}
}
