package ischool.uds.exception;

/**
 * UDS 發生錯誤
 * 
 * 
 */
public class UDSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UDSException(String msg) {
		super(msg);
	}

	public UDSException(String msg, Throwable ex) {
		super(msg, ex);
	}

}
