package ischool.dsa.interfaces.dma;

import ischool.dsa.interfaces.dma.dictionary.IDictionaryAccess;
import ischool.dsa.interfaces.dma.event.service.IServiceEventAccess;
import ischool.dsa.interfaces.dma.message.IMessageQueueAccess;
import ischool.dsa.interfaces.dma.notify.INotifyAccess;
import ischool.dsa.interfaces.dma.notify.contract.IContractNotifyAccess;
import ischool.dsa.interfaces.dma.session.ISessionAccess;

/**
 * DMA 對 DSA 開放一些內部機制的存取，例如 BE、VE 可以透過此介面存取某些功能，如 Session 管理等。
 * <br /><br />
 * 根據 VE 所存取到的狀態，可回傳不同的 IDsaMemoryAccess 實做物件。
 * 讓同一個 Memory Access 介面，可根據使用狀態分別對應到不同的資料存取機制。
 */
public interface IDsaMemoryAccess {
	/**
	 * 取得 Session 存取物件
	 */
	public ISessionAccess getSessionAccess();
	/**
	 * 取得 Message Queue 存取物件
	 */
	public IMessageQueueAccess getMessageQueue();
	/**
	 * 取得 Self-Trigger 物件
	 */
	public IServiceEventAccess getEventAccess();
	/**
	 * 取得 Contract Notify 機制存取
	 */
	public IContractNotifyAccess getContractNotifyAccess();
	
	/**
	 * 取得 Notification Queue
	 */
	public INotifyAccess getNotifyAccess();
	
	/**
	 * 取得 Dictionary 存取。
	 */
	public IDictionaryAccess getDictionaryAccess();
}
