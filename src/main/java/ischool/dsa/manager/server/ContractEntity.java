/*
 * Carries one contract's name, resource, config and update-info strings, plus two flags: whether
 * it is its application's default contract and whether it is enabled. The constructor sets every
 * field once, and getters only read them.
 */
package ischool.dsa.manager.server;

public class ContractEntity
{
	private String _name;
	private String _resource;
	private String _config;
	private String _updateInfo;
	private boolean _isDefaultContract;
	private boolean _enabled;

	public ContractEntity(String name, String resource, String config, String updateInfo, boolean defaultContract, boolean enabled)
	{
		_name = name;
		_resource = resource;
		_config = config;
		_updateInfo = updateInfo;
		_isDefaultContract = defaultContract;
		_enabled = enabled;
	}

	public String getName()
	{
		return _name;
	}

	public String getConfig()
	{
		return _config;
	}

	public String getResource()
	{
		return _resource;
	}

	public String getUpdateInfo()
	{
		return _updateInfo;
	}

	public boolean isDefaultContract()
	{
		return _isDefaultContract;
	}

	public boolean enabled()
	{
		return _enabled;
	}
}
