/*
 * Relays user messages and online status through MessageAccess, constructing a new instance from
 * the raw context on each call. Sending and status updates set no response content; reads return
 * the accessor's result as XML. Target users come from every Target element in the request.
 */
package ischool.dsa.coreservices;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.dma.message.MessageAccess;
import ischool.dsa.interfaces.dma.message.OnlineStatus;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * DS.Message.*：透過 DMA 的訊息佇列傳遞使用者之間的訊息與上線狀態。
 */
public class DSMessageManager extends DocumentService
{
	/**
	 * 傳送訊息：&lt;Request&gt;&lt;Message&gt;內容&lt;/Message&gt;&lt;Target&gt;使用者&lt;/Target&gt;*&lt;/Request&gt;
	 */
	public void sendMessage()
	{
		Element req = this.request.getContent();
		String message = XmlUtil.getElementText(req, "Message");
		// No response content is set, so the caller receives an empty body whenever setMessage
		// returns.
		new MessageAccess(getRawContext()).setMessage(message, getTargets(req));
	}
	
	/**
	 * 取出目前使用者的訊息：&lt;MessageList&gt;&lt;Message Sender Time&gt;&lt;Content/&gt;&lt;/Message&gt;*&lt;/MessageList&gt;
	 */
	public void getMessage()
	{
		this.response.setContent(new MessageAccess(getRawContext()).getMessage().toXml());
	}

	/**
	 * 設定目前使用者的上線狀態：&lt;Request&gt;&lt;Status&gt;Online|Busy|Offline|Leave&lt;/Status&gt;&lt;/Request&gt;
	 */
	public void setOnlineStatus()
	{
		String status = XmlUtil.getElementText(this.request.getContent(), "Status");
		// The Status text is converted by OnlineStatus.parse; handling of values outside Online,
		// Busy, Offline and Leave is decided there.
		new MessageAccess(getRawContext()).setOnlineStatus(OnlineStatus.parse(status));
	}

	/**
	 * 取得使用者的上線狀態：&lt;Request&gt;&lt;Target&gt;使用者&lt;/Target&gt;*&lt;/Request&gt;，
	 * 回應 &lt;StatusList&gt;&lt;使用者&gt;狀態&lt;/使用者&gt;*&lt;/StatusList&gt;
	 */
	public void getStatusList()
	{
		String[] targets = getTargets(this.request.getContent());
		this.response.setContent(new MessageAccess(getRawContext()).getStatusList(targets).toXml());
	}

	private static String[] getTargets(Element req)
	{
		List<String> targets = new ArrayList<String>();
		// Each Target is trimmed but blank ones are kept; with no Target elements the result is an
		// empty array.
		for (Element e : XmlUtil.selectElements(req, "Target"))
			targets.add(e.getTextContent().trim());
		return targets.toArray(new String[0]);
	}
}
