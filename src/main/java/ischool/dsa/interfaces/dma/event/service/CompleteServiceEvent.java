package ischool.dsa.interfaces.dma.event.service;

/**
 * ServiceEvent 的包裝器，明確表示服務已經完成某件事情。
 */
public class CompleteServiceEvent extends ServiceEvent {
	
	/**
	 * Event ID，為 ischool.dsa.event.completed
	 */
	public static final String EVENT_TYPE_ID = "ischool.dsa.event.completed";
	
	public CompleteServiceEvent(String caller) {
		super(EVENT_TYPE_ID, caller);
	}
	
	@Override
	public String getEventTypeID() {
		return EVENT_TYPE_ID;
	}
}
