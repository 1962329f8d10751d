package ischool.uds.executor.udt.converter;

import ischool.dsa.utility.XmlHelper;
import ischool.uds.exception.UDSException;

import org.w3c.dom.Element;

/**
 * 建立 IConverter 的工廠類別
 * 
 */
public class ConverterProvider {

	/**
	 * 建立 converter。
	 * 
	 * @param converterElement
	 * @return
	 */
	public static IConverter createInstance(Element converterElement) {
		String type = converterElement.getAttribute("Type");
		if (type.equalsIgnoreCase("mapping"))
			return new MappingConverter(converterElement);
		return new NonConverter();
	}

	/**
	 * 從 Definition 尋找符合名稱的 Converter。
	 * 
	 * @param definition
	 * @param converterName
	 * @return
	 */
	public static IConverter getConverter(Element definition, String converterName) {
		if (converterName == null)
			return new NonConverter();
		if (converterName.equals(""))
			return new NonConverter();
		if (definition == null)
			throw new UDSException("Definition 不可為 null");
		Element converterElement = null;
		XmlHelper definitionHelper = new XmlHelper(definition);
		for (Element element : definitionHelper.getElements("Converters/Converter")) {
			if (element.getAttribute("Name").equals(converterName))
				converterElement = element;
		}
		if (converterElement == null)
			throw new UDSException("Definition 中找不到指定的Converter:" + converterName);
		return createInstance(converterElement);
	}
}
