/*
 * Passes service events through a remote server with HTTP GET requests tagged type=event.
 * raiseEvent sends an event's type id and encoded argument for a caller. checkEvent fetches a
 * caller's events as XML and turns each ServiceEvent element into an event. onEventCompleted sends
 * a completed action for the caller and ignores the reply.
 */
package ischool.dsa.dma.http;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.dma.event.service.IServiceEvent;
import ischool.dsa.interfaces.dma.event.service.IServiceEventAccess;
import ischool.dsa.interfaces.dma.event.service.ServiceEvent;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.HttpGetUtil;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class HttpEventAccess implements IServiceEventAccess
{
	public HttpEventAccess(String url)
	{
		_urlString = url + "?type=event";
	}

	private String _urlString;

	@Override
	public IServiceEvent[] checkEvent(String callerid)
	{
		// [URL]?type=event&action=check&caller=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=check");
		sb.append("&caller=").append(callerid);
		String result = HttpGetUtil.getString(sb.toString());

		ArrayList<IServiceEvent> list = new ArrayList<IServiceEvent>();

		// A null or empty reply gives null, not an empty array, so callers must check for null; a
		// reply with no ServiceEvent elements gives a zero-length array instead.
		if (result == null || result.isEmpty())
			return null;

		// Any exception from parsing the reply or loading an event is rethrown as
		// DSAServerException with a memory-access-error status, keeping the cause.
		try
		{
			Element resultElement = XmlHelper.parseXml(result);
			for (Element e : XmlUtil.selectElements(resultElement, "ServiceEvent"))
			{
				IServiceEvent event = ServiceEvent.loadFromXml(e);
				list.add(event);
			}
			return list.toArray(new IServiceEvent[0]);
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.MemoryAccessError("StatusList parse error."), ex);
		}
	}

	@Override
	public void onEventCompleted(String callerid)
	{
		// [URL]?type=event&action=completed&caller=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=completed");
		sb.append("&caller=").append(callerid);
		HttpGetUtil.getString(sb.toString());
	}

	@Override
	public void raiseEvent(String callerid, IServiceEvent event)
	{
		// [URL]?type=event&action=raise&caller=xxx&etype=xxx&args=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("&action=raise");
		sb.append("&caller=").append(callerid);
		sb.append("&etype=").append(event.getEventTypeID());
		// The argument is form-encoded in UTF-8 because it may hold characters such as "&" or "="
		// that would otherwise break the query.
		sb.append("&args=").append(URLEncoder.encode(event.getArgument(), StandardCharsets.UTF_8));
		HttpGetUtil.getString(sb.toString());
	}
}
