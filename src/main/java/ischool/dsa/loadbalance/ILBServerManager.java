/*
 * Declares an XML-initialized, reloadable provider of server list strings.
 */
package ischool.dsa.loadbalance;

import java.util.List;

import org.w3c.dom.Element;

public interface ILBServerManager
{
	void init(Element config);

	void reload();

	List<String> getServerList();
}
