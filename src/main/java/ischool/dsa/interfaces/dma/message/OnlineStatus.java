package ischool.dsa.interfaces.dma.message;

import java.io.Serializable;

/**
 * OnlineStatus 列舉使用在 user 的上線狀態。
 */
public enum OnlineStatus implements Serializable{
	/**
	 * 使用者目前上線中
	 */
	Online,
	/**
	 * 使用者目前上線中，可是是忙線、勿擾模式，其他使用者不該打擾。
	 */
	Busy,
	/**
	 * 使用者下線中。
	 */
	Offline,
	/**
	 * 使用者暫時離開。
	 */
   Leave;
   /**
    * 解析傳進來的字串，轉為 OnlineStatus 物件，無法解析時為 Offline。
    * @return OnlineStatus 物件。
    */
   public static synchronized OnlineStatus parse(String status)
   {
     for (OnlineStatus t : OnlineStatus.values())
     {
       if (t.toString().equalsIgnoreCase(status))
       {
         return t;
       }
     }

     return OnlineStatus.Offline;
   }
}
