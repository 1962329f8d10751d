/*
 * Sends notification checks and reports to a server as HTTP GET requests and turns a check reply's
 * XML into a Notification. The constructor fixes the base address, and each call adds its own
 * action, version and key parameters.
 */
package ischool.dsa.dma.http;

import ischool.dsa.interfaces.dma.notify.INotifyAccess;
import ischool.dsa.interfaces.dma.notify.Notification;
import ischool.dsa.utility.HttpGetUtil;
import ischool.dsa.utility.XmlHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

public class HttpNotifyAccess implements INotifyAccess
{
	public HttpNotifyAccess(String url)
	{
		// The query already starts here, so every later parameter begins with "&".
		_urlString = url + "?type=notify";
	}

	private String _urlString;

	@Override
	public Notification check(String key, String currentVersion)
	{
		// [URL]?type=notify&action=check&version=xxx&key=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=check");
		sb.append("&version=").append(currentVersion);
		sb.append("&key=").append(key);
		String result = HttpGetUtil.getString(sb.toString());
		// An empty reply means there is no notification, so the caller gets null.
		if (result.isEmpty())
			return null;

		Element e = XmlHelper.parseXml(result);
		return Notification.loadFromXml(e);
	}

	@Override
	public void notify(Notification note)
	{
		// [URL]?type=notify&action=notify&version=xxx&key=xxx&info=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=notify");
		sb.append("&version=").append(note.getVersion());
		sb.append("&key=").append(note.getKey());
		// Only the information text is URL-encoded; the version and key are appended as they are.
		sb.append("&info=").append(URLEncoder.encode(note.getInformation(), StandardCharsets.UTF_8));
		// The server's reply is read but not used.
		HttpGetUtil.getString(sb.toString());
	}
}
