/*
 * Reads a master server URL and its Credential attribute from config during init, and throws a
 * config error when the URL is blank.
 */
package ischool.dsa.loadbalance;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MasterSlaveLBServerManager implements ILBServerManager
{
	/**
	 * Both fields are empty strings until init assigns them.
	 */
	private String _credential = "";
	private String _master_url = "";

	@Override
	public void init(Element config)
	{
		_credential = XmlUtil.getAttribute(config, "MasterServerUrl", "Credential");
		_master_url = XmlUtil.getElementText(config, "MasterServerUrl");

		if (StringHelper.isNullOrWhiteSpace(_master_url))
			throw new DSAServerException(DSStatus.InvalidConfigFile(), "MasterServerUrl 未指定。");
	}

	@Override
	public List<String> getServerList()
	{
		// Each call returns a new empty list whatever init read, and reload does nothing.
		return new ArrayList<String>();
	}

	@Override
	public void reload()
	{
	}
}
