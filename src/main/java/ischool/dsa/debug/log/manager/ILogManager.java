/*
 * Operations a log store offers: reading log rows by identity, time range or ID list, counting,
 * ranking, deleting, running raw SQL, and releasing resources with dispose when done.
 */
package ischool.dsa.debug.log.manager;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public interface ILogManager {
	Element getLog(String identity);
	int getLogCount(String serverName, String applicationName, String contractName, String serviceName);
	Element rank(TargetType type, int top, String start, String end);
	void removeLog(java.util.Date start, java.util.Date end);
	void removeAllLog();
	void removeLog(String logID);
	Element getLog(Date start, Date end, int limit, int offset);
	Element getLogs(List<String> logIDList);
	Element getProcessLog(String identity);	
	Element query(String sql);
	void command(String sql);
	void dispose();
}
