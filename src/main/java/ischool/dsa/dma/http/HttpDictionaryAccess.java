/*
 * Maps a key/value store onto HTTP GET requests against a URL carrying type=dictionary, with an
 * action parameter choosing the operation. set and remove send their request and ignore the reply.
 * get returns the reply text. keySet parses an XML reply and collects the text of its Key
 * elements.
 */
package ischool.dsa.dma.http;

import ischool.dsa.interfaces.dma.dictionary.IDictionaryAccess;
import ischool.dsa.utility.HttpGetUtil;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class HttpDictionaryAccess implements IDictionaryAccess
{
	public HttpDictionaryAccess(String url)
	{
		_urlString = url + "?type=dictionary";
	}

	private String _urlString;

	// ?type=dictionary&action=set&key=xxx&value=xxx
	@Override
	public void set(String key, String value)
	{
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=set");
		sb.append("&key=").append(key);
		try
		{
			// Only the value is UTF-8 URL-encoded; if encoding throws, the value is appended
			// unchanged.
			value = URLEncoder.encode(value, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{

		}
		sb.append("&value=").append(value);
		HttpGetUtil.getString(sb.toString());
	}

	@Override
	public String get(String key)
	{
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=get");
		sb.append("&key=").append(key);
		String result = HttpGetUtil.getString(sb.toString());
		if (result.isEmpty())
			return "";
		else
			return result;
	}

	@Override
	public Set<String> keySet()
	{
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=keyset");
		// A new set is built on each call and returned in both branches, so keySet never returns
		// null; an empty reply gives an empty set.
		Set<String> set = new HashSet<String>();
		String result = HttpGetUtil.getString(sb.toString());
		if (!result.isEmpty())
		{
			Element e = XmlHelper.parseXml(result);
			for (Element each : XmlUtil.selectElements(e, "Key"))
				set.add(each.getTextContent());
			return set;
		}
		else
			return set;
	}

	@Override
	public void remove(String... keys)
	{
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=remove");
		// Each key adds its own key parameter, so remove("a", "b") sends &key=a&key=b; with no
		// keys only the action is sent.
		for (String key : keys)
			sb.append("&key=").append(key);
		HttpGetUtil.getString(sb.toString());
	}
}
