package ischool.dsa.coreservices;

import ischool.dsa.interfaces.DocumentService;

public class DSMessageManager extends DocumentService
{
	public void sendMessage()
	{
		
	}
	
	public void getMessage()
	{
		
	}

	public void setOnlineStatus()
	{
	}

	public void getStatusList()
	{
	}
}
