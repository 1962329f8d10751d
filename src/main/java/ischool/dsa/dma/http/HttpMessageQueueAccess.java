/*
 * Reaches a remote message queue with HTTP GET requests tagged type=mq. The reading calls,
 * checkStatus and getMessage, return the shared Empty objects when the reply is null or empty and
 * parse any other reply as XML. The writing calls, setMessage and setOnlineStatus, ignore the
 * reply. All four wrap failures in DSAServerException with a memory-access-error status. Each user
 * name, message text and target goes through encode before it is appended.
 */
package ischool.dsa.dma.http;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.dma.message.IMessageQueueAccess;
import ischool.dsa.interfaces.dma.message.MessageQueue;
import ischool.dsa.interfaces.dma.message.OnlineStatus;
import ischool.dsa.interfaces.dma.message.StatusList;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.HttpGetUtil;
import ischool.dsa.utility.XmlHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

public class HttpMessageQueueAccess implements IMessageQueueAccess
{
	public HttpMessageQueueAccess(String url)
	{
		_urlString = url + "?type=mq";
	}

	private String _urlString;

	@Override
	public StatusList checkStatus(String... targets)
	{
		// [URL]?type=mq&action=checkStatus&target=xx&target=xx...
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=checkStatus");
		// Each target becomes its own repeated parameter; e.g. targets "a" and "b" add
		// "&target=a&target=b", while no targets add no target parameter at all.
		for (String target : targets)
			sb.append("&target=").append(encode(target));
		String result = HttpGetUtil.getString(sb.toString());
		// Both a null and an empty reply map to the shared StatusList.Empty, so callers never get
		// null from this method.
		if (result == null)
			return StatusList.Empty;

		if (result.isEmpty())
			return StatusList.Empty;

		try
		{
			Element e = XmlHelper.parseXml(result);
			return StatusList.loadFromXml(e);
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.MemoryAccessError("StatusList parse error."), ex);
		}
	}

	@Override
	public MessageQueue getMessage(String currentUser)
	{
		// [URL]?type=mq&action=get&target=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=get");
		sb.append("&target=").append(encode(currentUser));
		String result = HttpGetUtil.getString(sb.toString());
		// As in checkStatus, a missing or empty reply yields MessageQueue.Empty rather than null.
		if (result == null)
			return MessageQueue.Empty;

		if (result.isEmpty())
			return MessageQueue.Empty;

		try
		{
			Element e = XmlHelper.parseXml(result);
			return MessageQueue.loadFromXml(e);
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.MemoryAccessError("MessageQueue parse error."), ex);
		}
	}

	@Override
	public void setMessage(String currentUser, String message, String... targets)
	{
		// [URL]?type=mq&action=set&sender=xxx&message=xxx&target=xx&target=www
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=set");
		sb.append("&sender=").append(encode(currentUser));
		sb.append("&message=").append(encode(message));
		for (String target : targets)
			sb.append("&target=").append(encode(target));
		// Only the request itself can fail here; any exception from it is rethrown as
		// DSAServerException with the cause attached.
		try
		{
			HttpGetUtil.getString(sb.toString());
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.MemoryAccessError("Send message error."), ex);
		}
	}

	@Override
	public void setOnlineStatus(String currentUser, OnlineStatus status)
	{
		// [URL]?type=mq&action=setStatus&target=xxx&status=online
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=setStatus");
		sb.append("&target=").append(encode(currentUser));
		// The status is appended as its toString() text, e.g. "online", without encoding.
		sb.append("&status=").append(status.toString());
		try
		{
			HttpGetUtil.getString(sb.toString());
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.MemoryAccessError("Set online status error."), ex);
		}
	}

	/**
	 * Uses the Charset overload of URLEncoder.encode, which declares no checked exception, so
	 * callers need no try block for encoding.
	 */
	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
