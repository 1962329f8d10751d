/*
 * A first-in, first-out queue of Message objects that converts to and from a "MessageList" XML
 * element. toXml consumes the queue as it writes, so toString serializes a copy to leave this
 * queue intact. loadFromXml offers each "Message" child in document order, so the first element
 * read is the first polled.
 */
package ischool.dsa.interfaces.dma.message;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.Serializable;
import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * Message Queue 是用以存放訊息的佇列。FIFO（先進先出）
 */
public class MessageQueue extends LinkedList<Message> implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public static final MessageQueue Empty=new MessageQueue();
	
	public String toString()
    {
      // A copy is needed because toXml polls every message out of the queue it is called on.
      MessageQueue copy = new MessageQueue();
      copy.addAll(this);
      Element e = copy.toXml();    
      return XmlHelper.convertToString(e, true); 
    }
	
    /**
     * 轉為 Xml；轉換時會將佇列中的訊息逐一取出。
     */
    public Element toXml()
    {
      Element e = XmlUtil.createElement("MessageList");

      Message msg;
      // pollFirst returns null once the queue is empty, which ends the loop and leaves this queue
      // empty.
      while ((msg = this.pollFirst()) != null)
      {       
        XmlUtil.appendElement(e, msg.toXml());
      }

      return e;
    }
    @Override
    public boolean isEmpty() {
    	if(this.size()==0) return true;
    	return false;
    }
    

    public static MessageQueue loadFromXml(Element e)
    {
      MessageQueue q = new MessageQueue();
      for (Element xml : XmlUtil.selectElements(e, "Message"))
      {
        Message m = Message.loadFromXml(xml);
        q.offer(m);
      }

      return q;
    }
}
