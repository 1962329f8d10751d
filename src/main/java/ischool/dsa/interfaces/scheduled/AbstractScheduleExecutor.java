/*
 * Supplies the scheduling values for IScheduledExecutor implementations, read from the InitDelay,
 * Period and TimeUnit attributes of an XML element. The field initializers give 0, 60000 and
 * milliseconds until initialize reads an element.
 */
package ischool.dsa.interfaces.scheduled;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;

import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

public abstract class AbstractScheduleExecutor implements IScheduledExecutor
{
	protected int initDelay = 0;
	protected int period = 60000;
	protected TimeUnit timeUnit = TimeUnit.MILLISECONDS;
	protected Element source;

	public int getInitDelay()
	{
		return initDelay;
	}

	public int getPeriod()
	{
		return period;
	}

	public TimeUnit getTimeUnit()
	{
		return timeUnit;
	}

	public void initialize(Element source)
	{
		this.source = source;
		
		// With a null source, the current field values are kept, so the defaults stay in force.
		if (source == null)
			return;
		
		this.initDelay = Converter.toInteger(source.getAttribute("InitDelay"), 0);
		this.period = Converter.toInteger(source.getAttribute("Period"), 60000);
		String tuString = source.getAttribute("TimeUnit");

		// DOM getAttribute returns an empty string for a missing attribute, so an absent TimeUnit
		// means milliseconds. Any other value is matched against the TimeUnit constant names
		// ignoring case, so "seconds" picks SECONDS, and an unmatched name throws a config error.
		if (!tuString.isEmpty())
		{
			boolean match = false;

			for (TimeUnit tuValue : TimeUnit.values())
			{
				if (tuValue.toString().equalsIgnoreCase(tuString))
				{
					this.timeUnit = tuValue;
					match = true;
					break;
				}
			}

			if (!match)
				throw new DSAServerException(DSStatus.InvalidConfigFile("Unknow ScheduledExecutor TimeUnit :"
						+ tuString));
		}
		else
			this.timeUnit = TimeUnit.MILLISECONDS;
	}
}
