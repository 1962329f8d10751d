package ischool.dsa.interfaces.dma.message;

/**
 * DSA Message Queue 系統存取介面：定義存取 Message Queue 的相關方法。
 */
public interface IMessageQueueAccess {
	/**
	 * 設定一個訊息給多個目標
	 * @param sender 傳送者
	 * @param message 訊息內容
	 * @param targets 目標。
	 */
	public void setMessage(String sender,String message, String... targets);
	
	/**
	 * 取得指定 owner 的訊息。
	 * @param owner owner 名稱。
	 * @return 訊息列表。
	 */
	public MessageQueue getMessage(String owner);
	
	/**
	 * 檢查多個 user 的上線狀態。
	 * @param users 要檢查的 user。
	 * @return 回傳上線狀態。
	 */
	public StatusList checkStatus(String... users);
	
	/**
	 * 設定一個 user 的上線狀態。
	 * @param user 要設定的 user。
	 * @param status 上線狀態。
	 */
	public void setOnlineStatus(String user,OnlineStatus status);
}
