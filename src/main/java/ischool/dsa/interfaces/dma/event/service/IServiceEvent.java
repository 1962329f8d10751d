package ischool.dsa.interfaces.dma.event.service;

import java.util.Calendar;

/**
 * DSA Self-Trigger service event 介面定義。
 */
public interface IServiceEvent {
	/**
	 * 取得服務事件類型。
	 * @return 事件類型。
	 */
	public String getEventTypeID();
	
	/**
	 * 取得呼叫者的 ID。
	 * @return 呼叫者 ID。
	 */
	public String getCallerID();
	
	/**
	 * 取得服務事件觸發的時間
	 */
	public Calendar getTriggerTime();
	
	/**
	 * 取得事件的參數。
	 * @return 事件的參數。
	 */
	public String getArgument();
}
