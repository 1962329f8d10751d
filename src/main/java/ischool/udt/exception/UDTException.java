/*
 * Unchecked exception that carries a message and, optionally, the underlying cause it wraps.
 */
package ischool.udt.exception;

public class UDTException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public UDTException(String msg) 
	{
		super(msg);
	}
	
	public UDTException(String msg, Throwable ex)  
	{
		super(msg, ex);
	}
}
