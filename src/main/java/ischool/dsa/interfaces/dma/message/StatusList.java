/*
 * Maps user names to their OnlineStatus and converts the map to and from a "StatusList" element.
 * Each entry becomes a child element whose tag is the user name and whose text is the status. A
 * user missing from the map, or status text that cannot be parsed, reads as Offline. isChanged
 * compares two lists by size, keys and values.
 */
package ischool.dsa.interfaces.dma.message;

import ischool.dsa.utility.XmlUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * 儲存多個 User 的上線狀態。其物件資料型態為 string(user name) 對應上 OnlineStatus。
 */
public class StatusList extends HashMap<String, OnlineStatus> {

	private static final long serialVersionUID = 1L;
	
	public static final StatusList Empty=new StatusList();
	
	/**
	 * 取得該使用者的上線狀態
	 * @param target 使用者
	 * @return 取得該使用者的上線狀態(OnlineStatus)
	 */
	public OnlineStatus getOnlineStatus(String target){
		// Users that are not in the map read as Offline rather than null.
		if(this.containsKey(target)) return this.get(target);
		else return OnlineStatus.Offline;
	}   
	
    public Element toXml()
    {
      Element e = XmlUtil.createElement("StatusList");
      for (String target : this.keySet())
      {
        OnlineStatus status = OnlineStatus.Offline;
        if (this.containsKey(target))
        {
          status = this.get(target);
        }

        // For example, user "amy" with Busy becomes <amy>Busy</amy>.
        XmlUtil.addElement(e, target, status.toString());
      }
      return e;
    }
    
    public boolean isEmpty() {
    	if(this.size()==0) return true;
    	return false;
    }

    public static StatusList loadFromXml(Element e)
    {
      StatusList list = new StatusList();

      for (Element xml : XmlUtil.selectElements(e))
      {
        // 名稱不能作為元素名稱時 (如編碼後的名稱)，以 Name 屬性表示。
        String target = xml.hasAttribute("Name") ? xml.getAttribute("Name") : xml.getNodeName();
        // Matching is case-insensitive, so "busy" gives Busy, and text that matches no status,
        // such as "away", gives Offline.
        OnlineStatus status = OnlineStatus.parse(xml.getTextContent());
        list.put(target, status);
      }

      return list;
    }
    
    /**
     * 轉成陣列的 Key
     */
    public String[] getTargets()
    {
      // The order follows HashMap iteration, which is not specified.
      return this.keySet().toArray(new String[this.size()]);
    }

    /**
     * 檢查是否和傳入的 StatusList 是否一致，如果這一份和傳入的有狀態不一致則回傳 true。
     * @return 如果狀態有所改變，則回傳 true，若兩者一模一樣則回傳 false。
     */
    public boolean isChanged(StatusList another)
    {
      //判斷資料項目數是否有相同、判斷 Key 是否有相同、判斷狀態是否一致
      if (another.size() != this.size()) return true;

      // Both lists are the same size and every own key is in another, so their key sets are equal
      // and checking one direction is enough. For example, {a:Online} against {b:Online} returns
      // true at the key check, and {a:Online} against {a:Busy} returns true at the status check.
      for (String key : this.keySet())
      {
        OnlineStatus ownStatus = this.get(key);

        if (!another.containsKey(key)) return true;

        OnlineStatus anotherStatus = another.get(key);
        if (!ownStatus.equals(anotherStatus)) return true;
      }
      return false;
    }
}
