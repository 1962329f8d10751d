package ischool.dsa.sharedservices.cache;

import ischool.dsa.interfaces.core.ServiceEntity;

class SharedServiceEntity
{
	private int _contractID;
	private String _name;
	private String _fullname;
	private String _definition;
	
	public SharedServiceEntity(int contractID, String name, String fullName, String definition)
	{
		_contractID=contractID;
		_name=name;
		_fullname=fullName;
		_definition=definition;
	}

	public int getContractID()
	{
		return _contractID;
	}
	
	public ServiceEntity getServiceEntity()
	{
		return new ServiceEntity(_name, _fullname, _definition);
	}
}
