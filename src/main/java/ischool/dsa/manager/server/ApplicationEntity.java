/*
 * Carries one application's name, resource, config and update-info strings, plus an enabled flag,
 * an expiry date and a tag object that callers can attach later.
 */
package ischool.dsa.manager.server;

import ischool.dsa.utility.Converter;

import java.util.Date;

public class ApplicationEntity
{
	private String _name;
	private String _resource;
	private String _config;
	private String _updateInfo;
	/**
	 * Only the tag can change after construction; every other field is set once by the
	 * constructor.
	 */
	private Object _tag;
	private boolean _enabled;
	private Date _expiredDate;

	public ApplicationEntity(String name, String resource, String config, String updateInfo,
                             boolean enabled,Date expiredDate)
	{
		_name = name;
		_resource = resource;
		_config = config;
		_updateInfo = updateInfo;
		_enabled = enabled;
		_expiredDate=expiredDate;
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

	public boolean enabled()
	{
		return _enabled;
	}
	
	public void setTag(Object tag)
	{
		_tag = tag;
	}
	
	public Object getTag()
	{
		return _tag;
	}
	
	public String getExpiredDate()
	{
		// A missing expiry date is reported as an empty string rather than null; otherwise
		// Converter formats it as a short date string.
		if(_expiredDate==null)
			return "";
		
		return Converter.toShortDateString(_expiredDate);
	}
}
