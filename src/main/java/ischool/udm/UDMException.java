/*
 * Runtime exception carrying a UDMErrorCode; the message is the code's message, then " : ", then
 * the detail.
 */
package ischool.udm;

/**
 * UDM 發生錯誤。
 */
public class UDMException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private UDMErrorCode _errorCode;
	private Throwable _innException;

	public UDMException(UDMErrorCode errorCode, String detail) {
		this(errorCode, detail, null);
	}

	public UDMException(UDMErrorCode errorCode, String detail, Throwable innException) {
		// Example: CommandParseError with detail "x" reads "Invalid UDT command in the module
		// release : x".
		super(errorCode.getMessage() + " : " + detail, innException);
		_errorCode = errorCode;
		_innException = innException;
	}

	public int getCode() {
		return _errorCode.getCode();
	}

	public Throwable getInnException() {
		return _innException;
	}
}
