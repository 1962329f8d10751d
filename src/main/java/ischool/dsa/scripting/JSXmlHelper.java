/*
 * Writes a Rhino JavaScript object to a StAX writer as XML elements and attributes. convertToXml
 * checks that the input is a NativeObject and walks it recursively: object properties become child
 * elements, arrays repeat an element for each item, and scalar values become text. A property
 * named "@" lists other keys to emit as attributes, keys starting with "@" become attributes
 * without the prefix, and "@text" becomes the element's own text. Values wrapped as JSRawContent
 * are written as raw markup without escaping.
 */
package ischool.dsa.scripting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class JSXmlHelper {
	

	public static void convertToXml( Object script , XMLStreamWriter2 sw ) throws Exception
	{
		// Enters a Rhino context for the conversions below; the finally block exits it even when
		// the input is rejected.
		Context.enter();
		try
		{
			if ( ! ( script instanceof NativeObject ) )
				throw new XMLStreamException("必須是 JavaScript Object，其他資料類型無法處理。");
			
			NativeObject no = (NativeObject)script ;
			processNativeObject( no, sw );
			
		}finally{
			Context.exit();
		}
	}
	
	/**
	 * Works in two passes because StAX attributes must be written before any child content: the
	 * first pass writes attributes immediately and queues the rest, and the second emits text and
	 * children in their original order.
	 */
	private static void processNativeObject( NativeObject no, XMLStreamWriter2 sw ) throws XMLStreamException
	{
		List<String> elmKeys = new ArrayList<String>();
		List<Object> elmVals = new ArrayList<Object>();
		
		// 記載下的在 "@" 之下的要當屬性寫出來。
		Set<String> exclude = new HashSet<String>();
		
		// 先寫 Attribute and self element;
		for( Object each : ScriptableObject.getPropertyIds(no))
		{
			// Example: {"@":["id"], id:5, "@type":"x", name:"a"} produces id="5" and type="x" as
			// attributes followed by the child element name containing "a".
			String key = each.toString();
			Object val = no.get( key , no );
			
			// Keys named in the "@" array are recognized only if they are visited after "@" in
			// property order; an earlier key with the same name has already been queued as an
			// element.
			if ( key.equalsIgnoreCase("@") )
			{
				for( Object item : (NativeArray)val )
				{
					exclude.add( item.toString() );
				}
			}
			else
			{
				if ( exclude.contains(key) )
				{
					// 是屬性元素
					sw.writeAttribute( key, Context.toString(val) );
				}
				else
				{
					// 自身為文字元素
					if ( key.equalsIgnoreCase("@text"))
					{
						elmKeys.add( key );
						elmVals.add( val );						
					}
					else					
					{
						if ( key.startsWith("@") )
						{
							String attName = key.substring(1);
							sw.writeAttribute( attName , Context.toString(val) );
						}
						else
						{
							elmKeys.add( key );
							elmVals.add( val );
						}
					}
				}				
			}
		}
		
		for ( int i = 0 ; i < elmKeys.size() ;i++){
			
			String key = elmKeys.get( i );
			Object val = elmVals.get(i);			
			if ( key.equalsIgnoreCase("@text") )
			{
				// 寫出自身文字元素。
				processOther( val , sw );							
			}
			else
			{
				// Nested objects open an element named after the key and recurse inside it.
				if ( val instanceof NativeObject )
				{
					sw.writeStartElement( key );
					processNativeObject((NativeObject)val , sw);
					sw.writeEndElement();
				}
				else if (val instanceof NativeArray )
				{
					// Arrays open no wrapper element of their own; the array helper repeats the
					// key for each item.
					processNativeArray( key, (NativeArray)val , sw);
				}
				else
				{
					sw.writeStartElement( key );
					processOther( val, sw );
					sw.writeEndElement();					
				}
			}
		}
	}		
		
	/**
	 * Example: name "item" with [1, 2] writes item containing 1 and then item containing 2; object
	 * items recurse inside their element.
	 */
	private static void processNativeArray( String name , NativeArray na , XMLStreamWriter2 sw ) throws XMLStreamException
	{
		for( Object each : na )
		{
			sw.writeStartElement( name );
			
			if ( each instanceof NativeObject )
			{
				processNativeObject( (NativeObject)each, sw );
			}
			else
			{
				processOther( each , sw );
			}			
			sw.writeEndElement();
		}
	}
	
	/**
	 * Rhino-wrapped Java objects are unwrapped first, so a JSRawContent reaches the raw branch
	 * whether or not it is wrapped.
	 */
	private static void processOther( Object obj , XMLStreamWriter2 sw ) throws XMLStreamException
	{
		if ( obj instanceof NativeJavaObject )
		{
			Object jobj = ((NativeJavaObject)obj).unwrap();
			if ( jobj instanceof JSRawContent )
			{
				String content = ((JSRawContent)jobj).getContent();
				// Concatenating with "" writes the text "null" when the content is null instead of
				// passing null to the writer.
				sw.writeRaw( content + "" );
			}
			else
			{
				sw.writeCharacters( jobj + "" );			
			}
		}
		else if ( obj instanceof JSRawContent )
		{
			String content = ((JSRawContent)obj).getContent();
			sw.writeRaw( content + "" );			
		}
		else
			sw.writeCharacters( Context.toString( obj ) );
	}
}
