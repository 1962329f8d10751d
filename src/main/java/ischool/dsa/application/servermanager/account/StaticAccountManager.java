/*
 * Read-only account manager: adding users, changing passwords and removing users each throw a
 * DSAServiceException, so callers must treat these operations as unsupported.
 */
package ischool.dsa.application.servermanager.account;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.security.hash.IHashProvider;

/**
 * 靜態帳號管理實作。
 * 
 */
public class StaticAccountManager implements IAccountManager
{
    @Override
    public void addUser(String user, String password)
    {
        throw new DSAServiceException(this, "", "Not support action in StaticAccountManager");
    }

    @Override
    public void changePassword(String user, String password)
    {
        throw new DSAServiceException(this, "", "Not support action in StaticAccountManager");
    }

    @Override
    public void removeUser(String user)
    {
        throw new DSAServiceException(this, "", "Not support action in StaticAccountManager");
    }

	/**
	 * Keeps nothing, since no method here hashes a password.
	 */
	@Override
	public void setHashProvider(IHashProvider provider)
	{
	
	}

}
