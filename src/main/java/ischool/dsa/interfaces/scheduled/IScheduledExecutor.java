/*
 * Declares a Runnable task that is set up from an XML element and reports its initial delay,
 * period and time unit.
 */
package ischool.dsa.interfaces.scheduled;

import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

public interface IScheduledExecutor extends Runnable
{
	void initialize(Element source);

	int getInitDelay();

	int getPeriod();

	TimeUnit getTimeUnit();
}
