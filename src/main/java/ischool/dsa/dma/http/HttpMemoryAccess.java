/*
 * Acts as the HTTP-backed entry point for memory access. The constructor reads the text of the URL
 * child element and builds one session, message queue, event, notify, contract notify and
 * dictionary accessor, all on that same base. Each getter returns the instance created at
 * construction, so repeated calls share one object per kind.
 */
package ischool.dsa.dma.http;

import ischool.dsa.interfaces.dma.IDsaMemoryAccess;
import ischool.dsa.interfaces.dma.dictionary.IDictionaryAccess;
import ischool.dsa.interfaces.dma.event.service.IServiceEventAccess;
import ischool.dsa.interfaces.dma.message.IMessageQueueAccess;
import ischool.dsa.interfaces.dma.notify.INotifyAccess;
import ischool.dsa.interfaces.dma.notify.contract.IContractNotifyAccess;
import ischool.dsa.interfaces.dma.session.ISessionAccess;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Memory access over HTTP, using the URL given in the config element.
 */
public class HttpMemoryAccess implements IDsaMemoryAccess
{
	public HttpMemoryAccess(Element config)
	{
		// Every accessor appends a query that begins with '?' to this value, so it is used as a
		// bare base URL.
		_url = XmlUtil.getElementText(config, "URL");
		_session = new HttpSessionAccess(_url);
		_msg = new HttpMessageQueueAccess(_url);
		_event = new HttpEventAccess(_url);
		_notify = new HttpNotifyAccess(_url);
		_contractNotifyAccess = new HttpContractNotifyAccess(_url);
		_dictionaryAccess = new HttpDictionaryAccess(_url);
	}

	/**
	 * All six accessor fields are assigned once in the constructor and never reassigned in this
	 * class.
	 */
	private HttpSessionAccess _session;
	private HttpMessageQueueAccess _msg;
	private HttpEventAccess _event;
	private HttpNotifyAccess _notify;
	private HttpContractNotifyAccess _contractNotifyAccess;
	private HttpDictionaryAccess _dictionaryAccess;

	private String _url;

	@Override
	public ISessionAccess getSessionAccess()
	{
		return _session;
	}

	@Override
	public IMessageQueueAccess getMessageQueue()
	{
		return _msg;
	}

	@Override
	public IServiceEventAccess getEventAccess()
	{
		return _event;
	}

	@Override
	public INotifyAccess getNotifyAccess()
	{
		return _notify;
	}

	@Override
	public IContractNotifyAccess getContractNotifyAccess()
	{
		return _contractNotifyAccess;
	}

	@Override
	public IDictionaryAccess getDictionaryAccess()
	{
		return _dictionaryAccess;
	}
}
