/*
 * Unchecked exception whose message comes from its DSStatus. The code and message getters read the
 * status itself.
 */
package ischool.dsa.exception;

import ischool.dsa.utility.DSStatus;

/**
 * 伺服器層級的錯誤，帶有一個 DSStatus。
 */
public class DSAServerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private DSStatus _status;

	public DSAServerException(DSStatus status) {
		super(status.message());
		_status = status;
	}

	public DSAServerException(DSStatus status, Throwable cause) {
		super(status.message(), cause);
		_status = status;
	}

	public DSAServerException(DSStatus status, String detail) {
		// Example: status message X and detail Y give the exception message "X : Y", while
		// getStatusMessage still returns X.
		super(status.message() + " : " + detail);
		_status = status;
	}

	public DSStatus getStatus() {
		return _status;
	}

	public String getStatusCode() {
		return _status.code();
	}

	public String getStatusMessage() {
		return _status.message();
	}
}
