/*
 * Catalog of DBHelper errors, each pairing a DH code with a default message. The newException
 * overloads build a DSAServiceException from that code plus an optional sender, message and cause.
 * Without a sender they use the fixed name DBHelper, and without a message they use the constant's
 * default message. The throwException overloads build the same exceptions and throw them at once.
 * DSAServiceException must be unchecked, since these methods and the converters throw it with no
 * throws clause.
 */
package ischool.dsa.dbhelper3.error;

import ischool.dsa.exception.DSAServiceException;

public enum DBHelperError {
	
	/**
	 * Codes run in blocks of ten per area: DH40x for connections and service definitions, 41x
	 * export style, 42x select output, 43x database, 44x converters, 45x preprocessing, 46x
	 * requests and 47x variables. Nothing here checks that codes are unique, so a new constant
	 * must take a free code in its block.
	 */
	GET_CONNECTION_ERROR("DH401", "Get connection error"),
	RESOURCE_NOT_FOUND("DH402", "Resource not found"),
	DBCONNECTION_NOT_FOUND("DH403", "DBConnection not found."),
	SERVICE_NAME_EMPTY("DH404", "Service name is null."),
	SERVICE_DEFINITION_ERROR("DH405", "Service definition error."),
	VALIDATOR_INVALIDATE("DH406", "Invalidate data."),
	
	EXPORT_STYLE_GENERATION_ERROR("DH410", "Export style generation error."),
	EXPORT_STYLE_DEFINITION_ERROR("DH411", "ExportStyle definition error."),		
	
	SELECT_OUTPUT_ERROR("DH420", "Select output error."),
	
	DB_QUERY_ERROR("DH430", "Query database error."),
	DB_UPDATE_ERROR("DH431", "Update database error."),
	DB_DUPLICATE_KEY("DH432", "Duplicate key."),
	
	CONVERTER_INITIALIZATION_ERROR("DH440", "Converter initialization error."),	
	CONVERTER_NOT_FOUND("DH441", "Converter not found."),
	CONVERTER_MISSING_PROPERTY("DH442", "Converter missing parameter."),
	CONVERTER_EXECUTION_ERROR("DH443", "Converter execution error."),
	CONVERTER_GOT_NULL("DH444", "Converter got a null value."),
	
	PREPROCESS_UNSUPPORT_TYPE("DH450", "Unsupport preprocess type."),
	PREPROCESS_MISSING_ARGUMENT("DH451", "Preprocess missing argument."),
	PREPROCESS_EXCUTION_ERROR("DH452", "Preprocess execution error."),
	PREPROCESS_VALIDATION_ERROR("DH453", "Preprocess validation error."),
	
	REQUEST_MISSING_REQUIRED_FIELD("DH460", "Request missing required field."),
	REQUEST_MISSING_REQUIRED_CONDITION("DH461", "Request mssing required condition."),
	REQUEST_NO_FIELD_OUTPUT("DH462", "No field need to output."),
	REQUEST_INPUT_VALUE_ERROR("DH463", "Input value error."),
	REQUEST_PAGINATION_ERROR("DH464", "Pagination error."),	
	
	VARIABLE_NOT_FOUND("DH470", "Variable not found."),
	VARIABLE_IS_NULL("DH471", "Variable is null."),
	VARIABLE_EXECUTION_ERROR("DH472", "Variable execution error."),	
	
	UNHANDLE_ERROR("DH499", "Unhandle Error");
	
	private final String _code;
	private final String _msg;
	/**
	 * Sender used by every overload that takes no sender argument.
	 */
	private final static String DEFAULT_SENDER_NAME = "DBHelper";
	
	DBHelperError(String code, String msg) {
		_code = code;
		_msg = msg;
	}
	
	public String getCode() {
		return _code;
	}
	
	public String getMessage() {
		return _msg;
	}
	
	/**
	 * For example, CONVERTER_NOT_FOUND.newException() has sender DBHelper, code DH441 and message
	 * "Converter not found.".
	 */
	public DSAServiceException newException() {
		return new DSAServiceException(DEFAULT_SENDER_NAME, _code, _msg);
	}

	public DSAServiceException newException(String msg) {
		return new DSAServiceException(DEFAULT_SENDER_NAME, _code, msg);
	}
	
	public DSAServiceException newException(Throwable cause) {
		return new DSAServiceException(DEFAULT_SENDER_NAME, _code, _msg, cause);
	}
	
	public DSAServiceException newException(String msg, Throwable cause) {
		return new DSAServiceException(DEFAULT_SENDER_NAME, _code, msg, cause);
	}
	
	/**
	 * Any object can be the sender; the converters pass themselves.
	 */
	public DSAServiceException newException(Object sender, String msg, Throwable cause) {
		return new DSAServiceException(sender, _code, msg, cause);
	}
	
	public DSAServiceException newException(Object sender, String msg) {
		return new DSAServiceException(sender, _code, msg);
	}
	
	public DSAServiceException newException(Object sender, Throwable cause) {
		return new DSAServiceException(sender, _code, _msg, cause);
	}
	
	public DSAServiceException newException(Object sender) {
		return new DSAServiceException(sender, _code, _msg);
	}
	
	/**
	 * Each throwException delegates to the matching newException and never returns normally. Code
	 * that needs the compiler to see the throw, as the converters' catch blocks do, writes throw
	 * newException(...) instead.
	 */
	public void throwException() {
		throw newException();
	}
	
	public void throwException(String msg) {
		throw newException(msg);
	}
	
	public void throwException(Throwable cause) {
		throw newException(cause);
	}
	
	public void throwException(String msg, Throwable cause) {
		throw newException(msg, cause);
	}
	
	public void throwException(Object sender, String msg, Throwable cause) {
		throw newException(sender, msg, cause);
	}
	
	public void throwException(Object sender, String msg) {
		throw newException(sender, msg);
	}
	
	public void throwException(Object sender, Throwable cause) {
		throw newException(sender, cause);
	}
	
	public void throwException(Object sender) {
		throw newException(sender);
	}	
	
}
