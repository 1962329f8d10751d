/*
 * Matches only a Logger whose service name starts with "Log." and whose contract name is exactly
 * "sm".
 */
package ischool.dsa.debug.log.filter;

import ischool.dsa.debug.log.Logger;

public class LogServiceFilter implements ILogFilter {

	@Override
	public boolean filter(Logger log) {
	
		if(log.getServiceName().startsWith("Log."))
		{
			if(log.getContractName().equals("sm"))
				return true;
			else
				return false;
		}
		
		return false;
	}

}
