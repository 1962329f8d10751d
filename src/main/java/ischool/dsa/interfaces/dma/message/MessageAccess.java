package ischool.dsa.interfaces.dma.message;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * MessageAccess 在 DSA 這端自動將使用者名稱和主端 MarketPlace 所能存取到的編碼名稱作對應，
 * 讓服務可直接以 DSA 這端的 User Name 傳遞訊息及查詢上線狀態。
 *
 */
public class MessageAccess {

	private IServiceContext _context; 									  //System Context
	private IMessageQueueAccess _msg; 										 //訊息佇列存取物件
	private String _currentUser; 												//目前正在執行的 user name（已編碼）

    /**
     * 藉由 IServiceContext 來取得MessageAccess，我們需要 user info 來辨別此 user, 也藉由 system context 取得 message 使用者的更新資訊。
     * @param context
     */
    public MessageAccess(IServiceContext context)
    {//建構子
      _context = context;
      _msg = _context.getMemoryAccess().getMessageQueue();
      _currentUser = getCurrentUser();
    }
    
	/**
     * 寫入訊息到指定目標
     * @param targets 目標使用者身分識別資訊。
     * @param message 訊息內容
     */
	public void setMessage(String message,String... targets){
		_msg.setMessage(_currentUser, message, encryptNames(targets));
	}
    
	/**
	 * 設定目前執行者的 online 狀態。
	 * @param status 目前狀態（OnlineStatus）。
	 */
	public void setOnlineStatus(OnlineStatus status)
	{
		_msg.setOnlineStatus(_currentUser, status);
	}

    /**
     * 取得訊息佇列(包含時間順序排列）。
     * 取得的訊息傳送者名稱會經過 decrypt，還原成 DSA 這端的 user name。
     * 
     * @return 訊息內容
     */
	public MessageQueue getMessage(){
		MessageQueue mq = _msg.getMessage(_currentUser);
		MessageQueue mq1 = new MessageQueue();
		
		while(!mq.isEmpty()){
			Message m = mq.poll();
			
			String sender = decryptName(m.getSender());
			Message m1 = new Message(sender,m.getMessage(),m.getTime());
			mq1.offer(m1);
		}
		
		return mq1;
	}

    /**
     * 取得所有指定目標的上線狀態
     * @param targets 目標使用者列表
     * @return 使用者上線狀態 (StatusList)
     */
	public StatusList getStatusList(String... targets){
		
		StatusList list = _msg.checkStatus(encryptNames(targets));
		StatusList st = new StatusList();
		
		for(String key: list.keySet()){
			String name = decryptName(key);
			OnlineStatus value = list.get(key);
			
			st.put(name, value);
		}
		
		return st;
		
	}
	
	
	
	/**
	 * 編碼目前正在執行的 user name
	 * @return 編碼後的目前使用者 name.
	 */
	private String getCurrentUser(){
		
		String userName = _context.getUserInfo().getUserName();
		
		return encryptName(userName);
	}
	
	/**
	 * 將名稱作 decrypt，失敗時回傳原名稱。
	 */
	private String decryptName(String name){
		try{
			return _context.decryptByContract(name);
		}catch(Exception e){
			return name;
		}
	}
	
	/**
	 * 將名稱作 encrypt，失敗時回傳原名稱。
	 */
	private String encryptName(String name){
		try{
			return _context.encryptByContract(name);
		}catch(Exception e){
			return name;
		}
	}
	
	/**
	 * 將傳入的多個名稱作 encrypt，無法 encrypt 的名稱保持原樣。
	 */
	
	private String[] encryptNames(String... names){
		ArrayList<String> ns = new ArrayList<String>();
		
		for(String name: names){
			try{
				name = _context.encryptByContract(name);
			}catch(Exception e){
				
			}
			
			ns.add(name);
		}
		
		return ns.toArray(new String[ns.size()]);
	}
 
    public boolean isStatusChanged(StatusList current, String[] targets)
    {
      StatusList st = getStatusList(targets);
      return st.isChanged(current);
    }
    
    public StatusList loadStatusList(Element req)
    {
      StatusList list = new StatusList();

      for (Element xml : XmlUtil.selectElements(req))
      {
        String target = xml.getNodeName();
        OnlineStatus status = OnlineStatus.parse(xml.getTextContent());
        list.put(target, status);
      }

      return list;
    }

    public Element convertToXml(StatusList newStatus)
    {
      Element e = XmlUtil.createElement("StatusList");
      for (String target : newStatus.keySet())
      {
        OnlineStatus status = OnlineStatus.Offline;
        if (newStatus.containsKey(target))
        {
          status = newStatus.get(target);
        }

        String name = decryptName(target);
        XmlUtil.addElement(e, name, status.toString());
      }
      return e;
    }
	
}
