package ischool.dsa.security.session.schedule;

import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.scheduled.AbstractScheduleExecutor;
import ischool.dsa.security.session.ISessionManager;

import java.util.HashMap;

/**
 * 將 Session 的存取，封裝為一個類似排程的工作。
 * 
 */
public class SessionScheduler extends AbstractScheduleExecutor {
	
	/**
	 * 等待處理的 session 更新，以 session id 為 key。
	 */
	private static HashMap<String,SessionManagerContext> _maps = new HashMap<>();

	public static void onSessionVisited(String sessionid, IUserInfo userInfo, ISessionManager sessionManager){
		synchronized (_maps) {
			SessionManagerContext context = new SessionManagerContext(userInfo, sessionManager);
			_maps.put(sessionid, context);
		}
	}

	@Override
	public void run() {
		HashMap<String, SessionManagerContext> cloneMap;
		
		synchronized(_maps){
			cloneMap = (HashMap<String, SessionManagerContext>) _maps.clone();
			
			_maps.clear();
		}
		
		for (String sessionid : cloneMap.keySet()) {
			SessionManagerContext smc = cloneMap.get(sessionid);
			ISessionManager sm= smc.getSessionManager();

			/*更新 Session 內存資料的有效時間*/
			if(smc.getUserInfo().allowExtendExpired())
				sm.extendSessionExpired(sessionid);
				
			/*清除過期的 Session 的資料*/
			sm.cleanExpiredSession();

		}
		
		cloneMap.clear();
		System.gc();

	}
}
