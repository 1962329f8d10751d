/*
 * Escapes four HTML-special characters with one replace pass per character. The single quote is
 * not changed.
 */
package ischool.dsa.dbhelper3.converter;

import org.w3c.dom.Element;

public class HtmlEncodeConverter implements IConverter
{
	private static final char[] chars = { '&', '<', '>', '"' };
	private static final String[] expansion = { "&amp;", "&lt;", "&gt;",
			"&quot;" };

	/**
	 * 將特殊字元轉為 Html Entity,用於編碼 ('&' 必須最先處理)
	 */
	@Override
	public String convert(String value)
	{
		// Because & is replaced first, the & in entities added later is not escaped again. For
		// example, < becomes &lt; and not &amp;lt;.
		for (int i = 0; i < chars.length; i++)
		{
			String str = new StringBuilder().append(chars[i]).toString();
			value = value.replace(str, expansion[i]);
		}
		return value;
	}

	@Override
	public void initialize(Element configElement)
	{

	}
}
