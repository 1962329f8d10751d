/*
 * Keeps a list of server manager URLs taken from the running server's own configuration rather
 * than from the element passed to init. That is why reload can call init with null.
 */
package ischool.dsa.loadbalance;

import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SimpleLBServerManager implements ILBServerManager
{
	private List<String> _lb_servers = new ArrayList<String>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see ischool.dsa.loadbalance.ILBServerManager#init(org.w3c.dom.Element)
	 */
	@Override
	public void init(Element config)
	{
		Element lbElement = getElement("LoadBalanceSetup");

		// A fresh list replaces the old one, so URLs from an earlier load do not remain after a
		// reload.
		_lb_servers = new ArrayList<String>();

		for (Element e : XmlUtil.selectElements(lbElement, "ServerManagerURL"))
			_lb_servers.add(e.getTextContent());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ischool.dsa.loadbalance.ILBServerManager#reload()
	 */
	@Override
	public synchronized void reload()
	{
		this.init(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ischool.dsa.loadbalance.ILBServerManager#getServerList()
	 */
	@Override
	public synchronized List<String> getServerList()
	{
		// Returns a copy, so callers cannot change the shared list and are not affected by a later
		// reload.
		return new ArrayList<String>(_lb_servers);
	}

	/**
	 * Finds the Property element whose Name attribute equals propertyName, such as
	 * LoadBalanceSetup, and returns its first child element, whose ServerManagerURL children init
	 * then reads.
	 */
	private Element getElement(String propertyName)
	{
		Element e = XmlUtil.selectElementByAttribute(Server.getServerHandler().getConfiguration(), "Property", "Name",
				propertyName);

		return XmlUtil.selectFirstElement(e);
	}
}
