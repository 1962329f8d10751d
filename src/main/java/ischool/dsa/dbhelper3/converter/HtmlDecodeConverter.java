/*
 * Turns four HTML entities back into their characters by pairing each entry of expansion with the
 * char at the same index. main encodes a sample string with HtmlEncodeConverter and decodes it
 * back.
 */
package ischool.dsa.dbhelper3.converter;

import org.w3c.dom.Element;

public class HtmlDecodeConverter implements IConverter
{
	private static final char[] chars = { '<', '>', '"', '&' };
	private static final String[] expansion = { "&lt;", "&gt;", "&quot;",
			"&amp;" };

	/**
	 * 將 Html Entity 還原為原字元,用於解碼
	 */
	@Override
	public String convert(String value)
	{
		// &amp; is replaced last, so double-escaped text loses only one level: "&amp;lt;" is left
		// alone by the &lt; pass and then becomes "&lt;".
		for (int i = 0; i < expansion.length; i++)
		{
			String str = expansion[i];
			String rep = new StringBuilder().append(chars[i]).toString();
			value = value.replace(str, rep);
		}
		return value;
	}

	@Override
	public void initialize(Element configElement)
	{

	}

	public static void main(String[] args)
	{

		String str = "<html name=\"M&M\" />\\\\";
		// &lt;html name=&quot;M&amp;M&quot; /&gt;\\

		HtmlEncodeConverter h = new HtmlEncodeConverter();
		str = h.convert(str);
		System.out.println(str);

		HtmlDecodeConverter d = new HtmlDecodeConverter();
		str = d.convert(str);
		System.out.println(str);

	}
}
