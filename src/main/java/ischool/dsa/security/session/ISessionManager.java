package ischool.dsa.security.session;

import ischool.dsa.interfaces.IUserInfo;

import org.w3c.dom.Element;

public interface ISessionManager{
    /**
     * 新增一個 Session 並自動產生 Session ID。
     * @param user
     * @param securityToken
     * @return SessionID
     */
    public String addSession(IUserInfo user, Element securityToken);

    /**
     * 新增一個 Session，並指定其 session ID。
     * @param user
     * @param securityToken
     * @param sessionID 
     */    
    public void addSession(IUserInfo user, Element securityToken, String sessionID);
    
    /**
     * 取得 Session 所代表的 UserInfo。
     * 若找不到 sessionid 所代表的 Session，則會丟出 DSA Exception。
     * 
     * @param sessionid
     * @return  若找不到 sessionid 所代表的 Session，則會丟出 DSAServerException。
     */
    public IUserInfo getSession(String sessionid);
    /**
     * 取消 SessionID。
     * @param sessionid
     */
    public void invalidateSession(String sessionid);
    /**
     * 取得 Session 的 Timeout。
     */
    public int getTimeout();
    
    /**
     * 清理過時的 Session。
     */
    public void cleanExpiredSession();

	/**
	 * 延長該sessionid的有效期限。
	 */
    public void extendSessionExpired(String sessionid);
}
