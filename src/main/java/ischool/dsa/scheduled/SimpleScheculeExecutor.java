package ischool.dsa.scheduled;

import ischool.dsa.interfaces.scheduled.AbstractScheduleExecutor;
import ischool.dsa.utility.Converter;

import java.util.Calendar;

public class SimpleScheculeExecutor extends AbstractScheduleExecutor {

	@Override
	public void run() {
		System.out.println( Converter.toDateString( Calendar.getInstance().getTime()) );
	}

}
