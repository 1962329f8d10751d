/*
 * Turns converter names into IConverter objects and applies them to values. createConverterMap
 * walks the current rule and passes each name it finds to addConverter, which builds it once
 * through createInstance, and convert later looks the name up in that map. createInstance first
 * recognises fixed built-in names. Otherwise it looks for a Converter element with that Name in
 * the Converters resource, then in the rule's Converters, then in the GlobalConverters resource.
 * The element's Type or FullClassName then picks a built-in class or a class loaded by reflection.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.rule.condition.Condition;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConverterProvider {

	/**
	 * 依據 name 建立轉換器
	 */
	public static IConverter createInstance(DBHelperContext context, String converterName) {
		// A field with no Converter attribute yields an empty name here, because DOM getAttribute
		// returns an empty string for a missing attribute, so it gets a BaseConverter.
		if (converterName.isEmpty())
			return new BaseConverter();
		
		// Built-in names are matched ignoring case and are checked before any XML lookup, so "MD5"
		// gives an Md5Converter and an XML Converter named "md5" is never consulted.
		if (converterName.equalsIgnoreCase("sha1"))
			return new Sha1Converter();
		
		if (converterName.equalsIgnoreCase("md5"))
			return new Md5Converter();
		
		if (converterName.equalsIgnoreCase("encode"))
			return new EncodeConverter();
		
		if (converterName.equalsIgnoreCase("decode"))
			return new DecodeConverter();
		
		if (converterName.equalsIgnoreCase("datetime"))
			return new DateConverter(DateConverter.DEFAULT_FORMATER);

		if (converterName.equalsIgnoreCase("date"))
			return new DateConverter(DateConverter.DEFAULT_DATE_FORMAT);
		
		if (converterName.equalsIgnoreCase("time"))
			return new DateConverter(DateConverter.DEFAULT_TIME_FORMAT);

		if (converterName.equalsIgnoreCase("boolean"))
			return new BooleanConverter();

		if (converterName.equalsIgnoreCase("htmlencode"))
			return new HtmlEncodeConverter();

		if (converterName.equalsIgnoreCase("htmldecode"))
			return new HtmlDecodeConverter();

		if (converterName.equalsIgnoreCase("lower"))
			return new LowerCaseConverter();

		if (converterName.equalsIgnoreCase("upper"))
			return new UpperCaseConverter();

		Element targetElement = null;
		Element converterElement = null;
		// 0. 先從 Resource 中取出 Converters
		if(context.getServiceContext().getResources().contains("Converters"))
		{
			targetElement = context.getServiceContext().getResources().get("Converters");
			converterElement = XmlUtil.selectElementByAttribute(targetElement, "Converter", "Name", converterName);
		}


		// 1. 先從目前的 Rule.xml 中取出
		if (converterElement == null) {
			Element e = context.getRuleElement();
			Element converters = XmlUtil.selectElement(e, "Converters");
			converterElement = XmlUtil.selectElementByAttribute(converters, "Converter", "Name", converterName);
		}
		
		// 2. 從 GlobalConverters 中取出
		if (converterElement == null) {
			targetElement = context.getServiceContext().getResources().get("GlobalConverters");
			// Once a name is missing from the first two sources, the GlobalConverters resource
			// must exist, or the failure is reported as an initialization error rather than as a
			// not-found error.
			if(targetElement != null)
			{
				converterElement = XmlUtil.selectElementByAttribute(targetElement, "Converter", "Name", converterName);
			}else {
				DBHelperError.CONVERTER_INITIALIZATION_ERROR.throwException("Converter initialization error : missing Resource : GlobalConverters");
			}
		}

		// 3. 實在沒有了
		if (converterElement == null)
		{
			DBHelperError.CONVERTER_NOT_FOUND.throwException("Converter not found : " + converterName);
		}

		
		IConverter converter = null;
		// Either attribute may be absent and then reads as an empty string, so the comparisons
		// below simply fail to match it.
		String className = converterElement.getAttribute("FullClassName");
		String type = converterElement.getAttribute("Type");
		// 內建型別
		if (type.equalsIgnoreCase("base") || type.equalsIgnoreCase("BaseConverter"))
			converter = new BaseConverter();
		else if (type.equalsIgnoreCase("mapping"))
		{
			converter = new MappingConverter();
			converter.initialize(converterElement);
		}
		else if (className.equalsIgnoreCase("MappingConverter"))
		{
			converter = new MappingConverter();
			converter.initialize(converterElement);
		}
		else if (className.equalsIgnoreCase("DateFormater") || type.equalsIgnoreCase("dateformater")) {
			converter = new DateConverter();
			converter.initialize(converterElement);
		} else if (className.equalsIgnoreCase("Decode") || type.equalsIgnoreCase("decode")) {
			converter = new DecodeConverter();
			converter.initialize(converterElement);
		} else if (className.equalsIgnoreCase("Encode") || type.equalsIgnoreCase("encode")) {
			converter = new EncodeConverter();
			converter.initialize(converterElement);
		}
		else
		{
			//動態型別
			String name = converterElement.getAttribute("Name");
			String path = converterElement.getAttribute("FullClassName");

			if (path.isEmpty())
				DBHelperError.CONVERTER_MISSING_PROPERTY.throwException("Converter『" + name + "』missing property : FullClassName");

			converter = newInstanceByPath(path);
			converter.initialize(converterElement);
		}

		return converter;
	}

	/**
	 * 從 ConveterMap 中依據名稱取出指定的轉換器，再進行轉換作業
	 */
	public static String convert(ConverterMap converterMap, String converterName, String value) {
		IConverter converter = null;
		// Only names collected by createConverterMap are in the map, so a converter defined in XML
		// but never referenced by the rule is reported as not found here.
		if (converterMap.containsKey(converterName))
			converter = converterMap.get(converterName);
		else {
			DBHelperError.CONVERTER_NOT_FOUND.throwException("Converter not found : " + converterName);
		}

		return converter.convert(value);
	}

	/**
	 * 建立該 Rule 中會用到的所有 Converter
	 */
	public static ConverterMap createConverterMap(DBHelperContext context) {
		// 該 Rule 中的直接轉換
		RuleHelper rule = context.getRule();
		ConverterMap converterMap = new ConverterMap();
		// Fields contribute both an input and an output converter name, while conditions
		// contribute only their input converter.
		for (FieldList fieldList : rule.getFieldLists()) {
			for (Field field : fieldList) {
				addConverter(converterMap, context, field.getInputConverter());
				addConverter(converterMap, context, field.getOutputConveter());
			}
		}
		for (ConditionList conditions : rule.getConditionLists()) {
			for (Condition condition : conditions) {
				addConverter(converterMap, context, condition.getInputConverter());
			}
		}
		
		// 如果是 SET 就有可能使用在 Data 指定的轉換器
		if (rule.getAction().equalsIgnoreCase("Set")) {
			// getElementsByTagName searches all descendants, so for a Set rule every nested Field
			// element adds its Converter attribute, and one without the attribute adds the empty
			// name.
			NodeList nodes = rule.getRuleElement().getElementsByTagName("Field");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String converter = element.getAttribute("Converter");
					addConverter(converterMap, context, converter);
				}
			}

			return converterMap;
		}

		return converterMap;
	}

	/**
	 * 新增 Converter，如果已存在就略過不建立。
	 */
	private static void addConverter(ConverterMap converterMap, DBHelperContext context, String converterName) {
		// A name that is already present is skipped, so each distinct name is built and
		// initialized only once per map.
		if (converterMap.containsKey(converterName))
			return;

		IConverter converter = ConverterProvider.createInstance(context, converterName);
		converterMap.put(converterName, converter);
	}

	private static IConverter newInstanceByPath(String path) {
		try {
			Class<?> clazz = Server.classForName(path);
			// Class.newInstance needs an accessible no-argument constructor, and failures from
			// loading or construction are rethrown below as CONVERTER_INITIALIZATION_ERROR with
			// the path in the message.
			Object obj = clazz.newInstance();
			
			// A class that loads but does not implement IConverter is rejected before the cast.
			if ((obj instanceof IConverter) == false)
				DBHelperError.CONVERTER_INITIALIZATION_ERROR
						.throwException("Class must instance of  IConverter interface : " + path);
			
			return (IConverter) obj;
		} catch (IllegalAccessException ex) {
			throw DBHelperError.CONVERTER_INITIALIZATION_ERROR.newException("IllegalAccessException : " + path, ex);
		} catch (ClassNotFoundException ex) {
			throw DBHelperError.CONVERTER_INITIALIZATION_ERROR.newException("Class not found: " + path, ex);
		} catch (Exception ex) {
			throw DBHelperError.CONVERTER_INITIALIZATION_ERROR.newException("Converter initialization error : " + path, ex);
		}
	}
}
