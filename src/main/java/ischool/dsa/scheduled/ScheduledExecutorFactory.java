package ischool.dsa.scheduled;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.scheduled.IScheduledExecutor;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ScheduledExecutorFactory {

	public static List<IScheduledExecutor> loadFromXml( Element element )
	{
		List<IScheduledExecutor> list = new ArrayList<IScheduledExecutor>();
		for( Element e : XmlUtil.selectElements(element,"ScheduledService"))
		{
			IScheduledExecutor se = createInstance( e );
			list.add(se);
		}
		return list ;
	}
	
	public static IScheduledExecutor createInstance( Element element )
	{
		String driverClass = element.getAttribute("DriverClass"); 

		try {
			Class<?> clazz = Server.classForName(driverClass);
			Object obj = clazz.newInstance() ;
			if ( ! ( obj instanceof  IScheduledExecutor ))
			{
				throw new DSAServerException( DSStatus.InvalidConfigFile("ScheduledService must be subclass of IScheduledExecutor : " + driverClass ));
			}
			IScheduledExecutor se = (IScheduledExecutor) obj ;
			se.initialize( element );
			return se ;
		} catch (ClassNotFoundException ex) {
			throw new DSAServerException( DSStatus.InvalidConfigFile("ScheduledService Class Not Found Exception : " + driverClass ),ex);
		} catch (InstantiationException ex) {
			throw new DSAServerException( DSStatus.InvalidConfigFile("ScheduledService Class Instantiation Exception : " + driverClass ),ex);
		} catch (IllegalAccessException ex) {
			throw new DSAServerException( DSStatus.InvalidConfigFile("ScheduledService Class IllegalAccess Exception : " + driverClass ),ex);
		}
	}
}
