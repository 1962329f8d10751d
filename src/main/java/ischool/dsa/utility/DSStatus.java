/*
 * Pairs of a status code string and a message, created only through static factories because the
 * constructor is private. Each error kind has a fixed code from 501 to 525, or 599 for unhandled
 * exceptions. The no-argument factories supply a default English message, and the String overloads
 * use the caller's text with the same code. Each factory call returns a new instance, so two
 * statuses of the same kind are different objects; compare their code() values instead.
 */
package ischool.dsa.utility;

/**
 * DSA 回應狀態：一個代碼與一個訊息。
 * 代碼 "0" 表示成功，其餘為錯誤。
 */
public class DSStatus {
	/** 成功 */
	static final DSStatus SUCCESS = new DSStatus("0", "Success");

	private String _code;
	private String _message;

	private DSStatus(String code, String message) {
		_code = code;
		// A null message becomes empty text, so message() never returns null. The code is stored
		// exactly as the factory passes it.
		_message = message == null ? "" : message;
	}

	public String code() {
		return _code;
	}

	public String message() {
		return _message;
	}

	public static DSStatus ServiceNotFound() {
		return new DSStatus("501", "Service Not Found");
	}

	public static DSStatus ServiceNotFound(String msg) {
		return new DSStatus("501", msg);
	}

	public static DSStatus ServiceActivationError(String msg) {
		return new DSStatus("502", msg);
	}

	public static DSStatus ServiceExecutionError() {
		return new DSStatus("503", "Service Execution Error");
	}

	public static DSStatus ServiceExecutionError(String msg) {
		return new DSStatus("503", msg);
	}

	public static DSStatus UDSServiceExecutionError() {
		return new DSStatus("504", "UDS Service Execution Error");
	}

	public static DSStatus UDSServiceExecutionError(String msg) {
		return new DSStatus("504", msg);
	}

	public static DSStatus CredentialInvalid() {
		return new DSStatus("505", "Credential Invalid");
	}

	public static DSStatus CredentialInvalid(String msg) {
		return new DSStatus("505", msg);
	}

	public static DSStatus InvalidRequestDocument() {
		return new DSStatus("506", "Invalid Request Document");
	}

	public static DSStatus InvalidRequestDocument(String msg) {
		return new DSStatus("506", msg);
	}

	public static DSStatus SessionInvalid() {
		return new DSStatus("507", "Session Invalid");
	}

	public static DSStatus SessionInvalid(String msg) {
		return new DSStatus("507", msg);
	}

	/**
	 * PassportExpire has only the default-message form; no String overload exists for this kind.
	 */
	public static DSStatus PassportExpire() {
		return new DSStatus("508", "Passport Expired");
	}

	/**
	 * This kind and the other message-only factories have no default text, so a null msg gives an
	 * empty message.
	 */
	public static DSStatus AccessDeny(String msg) {
		return new DSStatus("509", msg);
	}

	public static DSStatus ApplicationNotFound(String msg) {
		return new DSStatus("510", msg);
	}

	/**
	 * ApplicationDisabled, ApplicationExpired and ContractDisabled take no message, so their text
	 * is always the fixed default.
	 */
	public static DSStatus ApplicationDisabled() {
		return new DSStatus("511", "Application Disabled");
	}

	public static DSStatus ApplicationExpired() {
		return new DSStatus("512", "Application Expired");
	}

	public static DSStatus ApplicationUnavailable(String msg) {
		return new DSStatus("513", msg);
	}

	public static DSStatus ContractNotFound(String msg) {
		return new DSStatus("514", msg);
	}

	public static DSStatus ContractDisabled() {
		return new DSStatus("515", "Contract Disabled");
	}

	public static DSStatus InvalidConfigFile() {
		return new DSStatus("516", "Invalid Config File");
	}

	public static DSStatus InvalidConfigFile(String msg) {
		return new DSStatus("516", msg);
	}

	public static DSStatus ServerUnavailable() {
		return new DSStatus("517", "Server Unavailable");
	}

	public static DSStatus ServerUnavailable(String msg) {
		return new DSStatus("517", msg);
	}

	public static DSStatus ConnectionError(String msg) {
		return new DSStatus("518", msg);
	}

	public static DSStatus DecryptionError(String msg) {
		return new DSStatus("519", msg);
	}

	public static DSStatus EncryptionError(String msg) {
		return new DSStatus("520", msg);
	}

	public static DSStatus RequestParserException(String msg) {
		return new DSStatus("521", msg);
	}

	public static DSStatus ResponseTypeException(String msg) {
		return new DSStatus("522", msg);
	}

	public static DSStatus MemoryAccessError(String msg) {
		return new DSStatus("523", msg);
	}

	public static DSStatus DelayRequestError(String msg) {
		return new DSStatus("524", msg);
	}

	public static DSStatus CheckUpdateFail(String msg) {
		return new DSStatus("525", msg);
	}

	/**
	 * 599 is the catch-all code and sits apart from the 501 to 525 range of specific errors.
	 */
	public static DSStatus UnhandledException() {
		return new DSStatus("599", "Unhandled Exception");
	}

	public static DSStatus UnhandledException(String msg) {
		return new DSStatus("599", msg);
	}
}
