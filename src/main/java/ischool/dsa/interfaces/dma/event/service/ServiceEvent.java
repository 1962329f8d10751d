/*
 * Represents an event raised by a service, holding its event type, caller ID, argument text and
 * trigger time, and converts it to and from a "ServiceEvent" XML element. Every constructor sets
 * the type and then calls initialize, which stores caller and argument and stamps the current
 * time. The private constructor used by loadFromXml then overwrites that stamp with the time read
 * from XML. toXml writes TriggerTime, EventType, Caller and Argument children, and loadFromXml
 * reads the same names back.
 */
package ischool.dsa.interfaces.dma.event.service;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;

/**
 * 代表一個 BE Service 可觸發的系統事件。註：BE Service 是指被叫用到 BE code 內部的 instance。
 */
public class ServiceEvent implements IServiceEvent {
	
	private String _eventType;
	
	protected String _args;
	
	protected Calendar _triggerTime;

	protected String _caller;
	
    public String getCallerID()
    {
      return _caller;
    }

    public Calendar getTriggerTime()
    {
      return _triggerTime;
    }

    public String getArgument()
    {
      // A null argument is reported as "", for example after the three-argument constructor is
      // given null.
      if (_args == null)
      {
        return "";
      }
      return _args;
    }

    public String getEventTypeID()
    {
      return _eventType;
    }
    
    public ServiceEvent(String eventType,String caller)
    {
      _eventType = eventType;
      initialize(caller, "");
    }

    public ServiceEvent(String eventType, String caller, String args)
    {
      _eventType = eventType;
      initialize(caller, args);
    }
    
    private ServiceEvent(String eventType, String caller, String args, Calendar time)
    {
      _eventType = eventType;
      initialize(caller, args);
      // This must come after initialize, because initialize stamps the current time and would
      // otherwise replace the time loaded from XML.
      _triggerTime = time;
    }
    
    /**
     * Called by every constructor; the trigger time it sets is the moment of construction.
     */
    protected void initialize(String caller, String args)
    {
      _caller = caller;
      _args = args;

      _triggerTime = Calendar.getInstance();
    }
    
    public static Element toXml(IServiceEvent event) 
    {
      Element e = XmlUtil.createElement("ServiceEvent");

      // HH is the 24-hour clock and SSS keeps milliseconds, so an event at 14:05:03.007 is written
      // with time part "14:05:03.007".
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
      String dtString = sdf.format(event.getTriggerTime().getTime());
      
      XmlUtil.addElement(e, "TriggerTime", dtString);
      XmlUtil.addElement(e, "EventType", event.getEventTypeID());

      XmlUtil.addElement(e, "Caller", event.getCallerID());
      // The argument is written as CDATA, so markup characters in it are kept as text rather than
      // parsed as XML.
      XmlUtil.addCDATASection(e, "Argument", event.getArgument());
      
      return e;
    }
    
    public static IServiceEvent loadFromXml(Element e)
    {        
      String caller = XmlUtil.getElementText(e, "Caller");
      String eventType = XmlUtil.getElementText(e, "EventType");
      String timeString = XmlUtil.getElementText(e, "TriggerTime");
      String args = XmlUtil.getElementText(e, "Argument");
      
      // Calendar.getInstance uses the default time zone and locale; setTime then replaces its
      // moment with the parsed date.
      Calendar time = Calendar.getInstance();
      time.setTime(Converter.toDate(timeString));
      
      return new ServiceEvent(eventType, caller, args, time);
    }
}
