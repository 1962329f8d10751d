/*
 * Key-value view of details about the caller. ClientInfo fills only IPAddress.
 */
package ischool.dsa.interfaces;

import java.util.Set;

/**
 * 呼叫端資訊，例如 IPAddress。
 */
public interface IClientInfo
{
	Object get(String key);

	Set<String> keys();
}
