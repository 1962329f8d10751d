package ischool.udm;

/**
 * UDM 錯誤代碼。
 */
public enum UDMErrorCode {

	/** 要刪除的資料表不屬於此模組。 */
	DropTableNotBelongError(201, "Table does not belong to the module"),

	/** 發行檔 UDT 區段中的 Update 缺少版本。 */
	InvalidVersionError(202, "Missing version in the UDT release"),

	/** 發行檔 UDT 區段中的 Command 無法解析。 */
	CommandParseError(203, "Invalid UDT command in the module release");

	private int _code;
	private String _message;

	private UDMErrorCode(int code, String message) {
		_code = code;
		_message = message;
	}

	public int getCode() {
		return _code;
	}

	public String getMessage() {
		return _message;
	}
}
