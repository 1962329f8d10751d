/*
 * Publishes notifications and checks a key against a caller's current version.
 */
package ischool.dsa.interfaces.dma.notify;

public interface INotifyAccess
{
	void notify(Notification notification);

	Notification check(String key, String currentVersion);
}
