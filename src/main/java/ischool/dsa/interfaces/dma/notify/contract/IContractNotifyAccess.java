/*
 * Declares notify and check on a Notification, each scoped by a package name.
 */
package ischool.dsa.interfaces.dma.notify.contract;

import ischool.dsa.interfaces.dma.notify.Notification;

public interface IContractNotifyAccess
{
	void notify(String packageName,Notification notification);
	Notification check(String packageName,String key,String ack);
}
