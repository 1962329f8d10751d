package ischool.dsa.application.servermanager.account;

import ischool.dsa.security.hash.IHashProvider;

/**
 * 提供帳號相關的維護功能的介面。
 * 
 */
public interface IAccountManager
{
	/**
	 * 設定相關的 HashProvider 。
	 * @param provider
	 */
	public void setHashProvider(IHashProvider provider);
	
	/**
	 * 將指定的使用者加入本系統。
	 * @param user
	 * @param password 	「明碼」，會在方法內部自動轉換為「密文」。
	 */
    public void addUser(String user, String password);

    /**
     * 更新使用者密碼
     * 
     * @param user
     * @param password
     *            「明碼」，會在方法內部自動轉換為「密文」。
     */
    public void changePassword(String user, String password);

    /**
     * 由指定的系統中移除該使用者。
     * 
     * @param user
     */
    public void removeUser(String user);
}
