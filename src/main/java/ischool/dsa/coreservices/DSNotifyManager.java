/*
 * Long-polls for a notification on a key and publishes notifications through the inherited
 * checkNotify and notify methods. checkNotify disables logging for the call, then retries until a
 * notification arrives or its attempts run out.
 */
package ischool.dsa.coreservices;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.dma.notify.Notification;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * DS.Notify.*：透過 DMA 的通知 (與 info 合約的 Public.CheckNotify、Public.AddNotification 相同)。
 */
public class DSNotifyManager extends DocumentService
{

	/**
	 * 等待指定 Key 且版本不同於 Version 的通知：&lt;Request&gt;&lt;Key/&gt;&lt;Version/&gt;&lt;/Request&gt;
	 */
	public void checkNotify()
	{
		this.disableLog();

		Element req = this.request.getContent();
		String version = XmlUtil.getElementText(req, "Version");
		String key = XmlUtil.getElementText(req, "Key");

		if (key.isEmpty())
			throw new DSAServiceException("CheckNotify", "001", "Key can not be empty.");

		Notification n = null;
		// At most 25 checks, with a 10 second sleep after each miss including the last, so a
		// request can wait about 250 seconds.
		for (int i = 0; i < 25; i++)
		{
			n = this.checkNotify(key, version);

			if (n != null)
				break;

			// An interrupt is swallowed, which only cuts that one sleep short; polling carries on
			// to the next attempt.
			try
			{
				Thread.sleep(10000);
			}
			catch (InterruptedException e)
			{
			}
		}

		// When every check returns null, no response content is set and the caller gets an empty
		// body.
		if (n != null)
			this.response.setContent(n.toXml());
	}
	
	/**
	 * 發出通知：&lt;Request&gt;&lt;Key/&gt;&lt;Version/&gt;&lt;Information/&gt;&lt;/Request&gt;
	 */
	public void addNotification()
	{
		Element req = this.request.getContent();
		this.notify(XmlUtil.getElementText(req, "Key"), XmlUtil.getElementText(req, "Version"),
				XmlUtil.getElementText(req, "Information"));
	}
}
