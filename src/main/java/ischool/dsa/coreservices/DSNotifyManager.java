package ischool.dsa.coreservices;

import ischool.dsa.interfaces.DocumentService;

public class DSNotifyManager extends DocumentService
{

	public void checkNotify()
	{
		
	}
	
	public void addNotification()
	{
		
	}
}
