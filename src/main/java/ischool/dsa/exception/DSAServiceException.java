/*
 * Unchecked exception for failures reported by a service. It carries a source, a code and a detail
 * that may be empty.
 */
package ischool.dsa.exception;

/**
 * 服務執行時的錯誤，帶有來源與錯誤代碼。
 */
public class DSAServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The source can be any object. For example, DocumentService passes itself, while
	 * ContractConnection passes the Source text from a remote Fault.
	 */
	private Object _source;
	private String _code;
	/**
	 * detail starts empty, and the four-string constructor turns null into empty, so getDetail
	 * never returns null.
	 */
	private String _detail = "";

	public DSAServiceException(Object source, String code, String message) {
		super(message);
		_source = source;
		_code = code;
	}

	public DSAServiceException(Object source, String code, String message, Throwable cause) {
		super(message, cause);
		_source = source;
		_code = code;
	}

	public DSAServiceException(String source, String code, String message, String detail) {
		super(message);
		_source = source;
		_code = code;
		_detail = detail == null ? "" : detail;
	}

	public Object getSource() {
		return _source;
	}

	public String getCode() {
		return _code;
	}

	public String getDetail() {
		return _detail;
	}
}
