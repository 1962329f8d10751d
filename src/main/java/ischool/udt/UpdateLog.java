package ischool.udt;

public class UpdateLog {
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_INSERT = "insert";

	private String _tableName;
	private String _logTime;
	private String _uid;
	private String _action;
	private String _sequence;

	/**
	 * 初始化UpdateLog元件。
	 * 
	 * @param sequence {@java.lang.String} 序號
	 * @param tableName {@java.lang.String} 所屬TABLE名稱
	 * @param uid {@java.lang.String} 客戶端版本的UID
	 * @param action {@java.lang.String} 所異動事件類型
	 * @param logTime 所異動時間
	 */
	public UpdateLog(final String sequence, final String tableName,final String uid, final String action,final String logTime) {
		_tableName = tableName;
		_uid = uid;
		_action = action;
		_logTime = logTime;
		_sequence = sequence;
	}

	public String getTableName() {
		return _tableName;
	}
	public String getLogTime() {
		return _logTime;
	}
	public String getUID() {
		return _uid;
	}
	public String getAction() {
		return _action;
	}
	public String getSequence() {
		return _sequence;
	}
}
