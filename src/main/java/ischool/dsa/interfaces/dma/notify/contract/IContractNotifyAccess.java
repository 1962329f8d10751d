/*
 * Publishes a Notification or checks a key and version, scoped by contract id.
 */
package ischool.dsa.interfaces.dma.notify.contract;

import ischool.dsa.interfaces.dma.notify.Notification;

public interface IContractNotifyAccess
{
	void notify(String contractid,Notification notification);
	Notification check(String contractid,String key,String currentVersion);
}
