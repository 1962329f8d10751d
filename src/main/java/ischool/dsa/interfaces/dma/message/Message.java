package ischool.dsa.interfaces.dma.message;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * 一則訊息，包含傳送者、內容與傳送時間。
 */
public class Message {
	/**
	 * 訊息傳送者
	 */
	private String _sender;
	/**
	 * 訊息內容
	 */
	private String _message;
	/**
	 * 訊息傳送的時間
	 */
	private Calendar _time;
	
	/**
	 * 初始化 Message instance
	 * @param sender sender
	 * @param message message content.
	 */
	public Message(String sender,String message){
		_sender=sender;
		_message=message;
		_time= Calendar.getInstance();
	}
	/**
	 * 初始化 Message instance
	 * @param sender
	 * @param message
	 * @param time
	 */
	public Message(String sender,String message,Calendar time){
		_sender=sender;
		_message=message;
		_time=time;
	}
	
	public String getSender(){
		return _sender;
	}
	
	public String getMessage(){
		return _message;
	}
	
	public Calendar getTime(){
		return _time;
	}
	
	
	public String getTimeString()
	{
		return Converter.toDateString(_time.getTime());
	}
	
	/**
	 * 將 Message 轉為 Xml 格式。
	 */
	public Element toXml()
	{
	  Element e = XmlUtil.createElement("Message");

	  e.setAttribute("Sender", getSender());
	  e.setAttribute("Time", getTimeString());
	  XmlUtil.addCDATASection(e, "Content", getMessage());
	  
	  return e;
	}

	/**
	 * 從 Xml 格式還原成 Message 物件。
	 */
	public static Message loadFromXml(Element xml)
	{
	  String sender = xml.getAttribute("Sender");

	  String message = XmlUtil.getElementText(xml, "Content");
	  
	  Date d = Converter.toDate(xml.getAttribute("Time"));
	  
	  Calendar time = Calendar.getInstance();
	  time.setTime(d);
	  
	  return new Message(sender, message, time);
	}
	
}
