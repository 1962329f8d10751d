package ischool.dsa.interfaces.dma.event.service;

/**
 * 服務事件存取介面。
 */
public interface IServiceEventAccess {
	/**
	 * 由 BE 自行 raise 一個事件，通知給指定的目標。
	 */
	public void raiseEvent(String targetCallerID, IServiceEvent event);
	
	/**
	 * 由 BE 自行檢查是否有待處理的事件。
	 */
	public IServiceEvent[] checkEvent(String targetCallerID);
	
	/**
	 * 由 BE 記錄事件已完成。BE 需要提供 caller id 做為參數。
	 */
	public void onEventCompleted(String callerID);
}
