/*
 * Delivers service events to callers by long polling, and lets a client raise a test event.
 * listenEvent polls the shared in-memory event access for one caller, returns what it finds and
 * marks it completed. testEvent raises an event for the caller named in the request, which such a
 * listener would then pick up.
 */
package ischool.dsa.coreservices;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.dma.event.service.IServiceEvent;
import ischool.dsa.interfaces.dma.event.service.IServiceEventAccess;
import ischool.dsa.interfaces.dma.event.service.ServiceEvent;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * DS.Event.*：服務事件。帶有參數 EventCaller 的請求完成時，會對該 Caller 觸發事件 (ischool.dsa.event.completed)。
 */
public class DSEventManager extends DocumentService {

    /**
     * 測試事件的類型
     */
    public static final String TEST_EVENT_TYPE = "ischool.dsa.event.test";

    /**
     * 等待指定 Caller 的事件，有事件時回應並記錄為已完成：
     * &lt;Request&gt;&lt;Caller/&gt;&lt;/Request&gt; → &lt;ServiceEventList&gt;&lt;ServiceEvent/&gt;*&lt;/ServiceEventList&gt;
     */
    public void listenEvent() {
	this.disableLog();

	String caller = XmlUtil.getElementText(this.request.getContent(), "Caller");
	if (caller.isEmpty()) {
	    throw new DSAServiceException("ListenEvent", "001", "Caller can not be empty.");
	}

	IServiceEventAccess access = getRawContext().getMemoryAccess().getEventAccess();
	IServiceEvent[] events = null;

	// Polls up to 25 times with a one-second sleep in between, so an idle caller waits roughly 25
	// seconds before an empty ServiceEventList comes back. An interrupt only cuts one sleep short.
	for (int i = 0; i < 25; i++) {
	    events = access.checkEvent(caller);

	    if (events != null && events.length > 0)
		break;

	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
	    }
	}

	Element rsp = XmlUtil.createElement("ServiceEventList");
	if (events != null && events.length > 0) {
	    for (IServiceEvent event : events)
		XmlUtil.appendElement(rsp, ServiceEvent.toXml(event));
	    // onEventCompleted is called only when events were returned; a poll that times out does
	    // not call it.
	    access.onEventCompleted(caller);
	}
	this.response.setContent(rsp);
    }
    
    /**
     * 對請求的 EventCaller 觸發一個測試事件：&lt;Request&gt;&lt;Argument/&gt;&lt;/Request&gt;
     */
    public void testEvent() {
	// The target caller comes from the EventCaller request parameter, not from the content.
	String caller = this.request.getParameter("EventCaller");
	String args = XmlUtil.getElementText(this.request.getContent(), "Argument");
	getRawContext().raiseEvent(new ServiceEvent(TEST_EVENT_TYPE, caller, args));
    }

}
