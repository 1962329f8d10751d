/*
 * Builds a shared static filter list on first use, holding one LogServiceFilter, and returns true
 * as soon as any filter matches the Logger.
 */
package ischool.dsa.debug.log.filter;

import ischool.dsa.debug.log.Logger;

import java.util.ArrayList;

public class LogFilterCollection {
	private static ArrayList<ILogFilter> _filters=null;
	
	public static boolean filter(Logger log)
	{
		if (_filters == null)
		{
			_filters = new ArrayList<ILogFilter>();
			_filters.add(new LogServiceFilter());
		}
		
		for (ILogFilter f : _filters)
		{
			if (f.filter(log))
				return true;
		}
		return false;
	}
}
