/*
 * Key-value view of server details, with values also available as a whole collection.
 */
package ischool.dsa.interfaces;

import java.util.Collection;
import java.util.Set;

/**
 * 伺服器資訊，例如 LocalName、IPAddress、Port。
 */
public interface IServerInfo
{
	Object get(String key);

	Set<String> keys();

	Collection<Object> values();
}
