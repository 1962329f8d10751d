/*
 * Gives scripts run by the JavaScript executor access to the request, resources, user context, a
 * console and the database. Values for the script are wrapped in the scope of the
 * JavaScriptContext passed to the constructor. One default connection is opened lazily with
 * auto-commit off, so all SQL run through an instance shares one transaction until
 * commitTransactions or rollbackTransactions is called. getRequest expects the scope to define
 * xml2json and to expose this object as __js_service_context.
 */
package ischool.uds.executor.javascript;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.scripting.JSRawContent;
import ischool.dsa.scripting.JavaScriptContext;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.w3c.dom.Element;

/**
 * 於執行 JavaScript 時，存取系統資料的物件。
 * 
 * 
 */
public class JSServiceContext {

	private String _service_name;
	private JavaScriptContext _js_context;
	private IServiceContext _srv_context;
	/**
	 * Null until the first SQL or database-date call, then reused by every later call.
	 */
	private Connection _default_conn;
	/**
	 * Null until print is first called, so getConsoleContent returns null when nothing was
	 * printed.
	 */
	private Element _console;

	public JSServiceContext(IServiceContext srvContext,
			JavaScriptContext jsContext, String srvName) {
		_srv_context = srvContext;
		_js_context = jsContext;
		_service_name = srvName;
	}

	/**
	 * 取得原始的 xml 字串。
	 * 
	 * @return
	 */
	public Object getXmlRequestString() {

		Element content = _srv_context.getDSRequest().getContent();

		// With content present the whole request body is serialized; without it the script
		// receives an empty Body element.
		if (content != null) {
			String req = XmlHelper.convertToString(_srv_context.getDSRequest()
					.getBody());
			return Context.toObject(req, _js_context.getScope());
		}

		return Context.toObject("<Body/>", _js_context.getScope());
	}

	/**
	 * 取得 JSON 格式的 Request 資料
	 * 
	 * @return
	 */
	public Object getRequest() {
		// Runs inside the script scope, calls back into getXmlRequestString, and returns the Body
		// property of the parsed result.
		return _js_context.eval("xml2json.parser(__js_service_context.getXmlRequestString()).Body;");
	}

	/**
	 * 拋出錯誤
	 * 
	 * @param msg
	 *            : 錯誤訊息
	 * @param errorCode
	 *            : 錯誤碼
	 */
	public void throwError(String msg, String errorCode) {
		DSAServiceException se = new DSAServiceException(_service_name,
				errorCode, msg);
		// The inner exception carries the script's error code; the outer status reuses the same
		// message.
		throw new DSAServerException(DSStatus.ServiceExecutionError(msg), se);
	}

	/**
	 * 於服務執行時，印訊息到指定的節點。
	 * 
	 * @param msg
	 */
	public void print(String msg) {

		if (this._console == null)
			this._console = XmlUtil.createElement("Console");

		XmlUtil.addElement(_console, "Info", msg);
	}

	/**
	 * 取得指定對應名稱的 Resource 內容。
	 * 
	 * @param name
	 *            : 欲取得的 Resource 名稱
	 * @return
	 */
	public Object getResource(String name) {

		// Expects a resource with this name; its element text is handed to the script as a string.
		Element rcxml = _srv_context.getResources().get(name);
		return Context.toObject(rcxml.getTextContent(), _js_context.getScope());
	}

	/**
	 * 用於處理不需要經過 xml2json 轉換的原始字串內容。
	 * 
	 * @param content
	 * @return
	 */
	public Object rawContent(String content) {
		return new JSRawContent(content);
	}

	/**
	 * 取得列印 console 的內容。
	 * 
	 * @return
	 */
	public Element getConsoleContent() {
		return this._console;
	}

	/**
	 * 執行 SQL 字串查詢，若為 Select 則回傳 JSResultSet 物件。
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public Object executeSql(String sql) throws SQLException {

		this.ensureConnectionAvailable();

		Statement cmd = _default_conn.createStatement();

		IDMLEngine engine = UDTFactory.createDML(_default_conn);
		// The statement executed is the text rewritten by the UDT DML engine, not the raw SQL.
		String udtsql = engine.replaceSQL(sql);

		// true means the first result is a result set, which is wrapped for the script; otherwise
		// the update count is returned, e.g. 3 for an update touching three rows.
		if (cmd.execute(udtsql)) {
			return new JSResultSet(cmd.getResultSet(), _js_context.getScope());
		} else
			return cmd.getUpdateCount();
	}

	/**
	 * 取得於 RequestContext 的資訊
	 * 
	 * @param name
	 *            : Property 名稱，目前可取得 UserName, PublicUrl,
	 *            ApplicationUrl，其它可為 User Claim 資料。
	 * @return
	 */
	public Object getContextProperty(String name) {

		// Without user info every name, including PublicUrl and ApplicationUrl, yields an empty
		// string.
		if (_srv_context.getUserInfo() == null)
			return Context.toString("");

		Object obj = "";

		// Names compare case-insensitively; any other name is looked up among the user properties.
		if (name.equalsIgnoreCase("UserName"))
			obj = _srv_context.getUserInfo().getUserName();
		else if (name.equalsIgnoreCase("PublicUrl"))
			obj = _srv_context.getPublicURL();
		else if (name.equalsIgnoreCase("ApplicationUrl"))
			obj = _srv_context.getApplicationUrl();
		else {
			obj = _srv_context.getUserInfo().getProperties().get(name);

			if (obj == null)
				return Context.toString("");
		}

		return Context.toObject(obj, _js_context.getScope());
	}

	/**
	 * 取得資料庫的日期。
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Object getDBDateTime() throws SQLException {

		this.ensureConnectionAvailable();
		// Paired with Context.exit in the finally block so the entry is undone even when the query
		// fails.
		Context context = Context.enter();

		Statement cmd = _default_conn.createStatement();
		ResultSet result = null;
		try {
			result = cmd
					.executeQuery("select current_timestamp \"now\";");

			// 預設以 Server端為主
			Date date = new Date();
			// Starts from the server clock and is replaced for each row read, so the last row wins
			// and server time remains only when no row comes back.
			Object jsdate = context.newObject(_js_context.getScope(), "Date",
					new Object[] { date.getTime() });

			while (result.next()) {
				Timestamp d = result.getTimestamp("now");

				jsdate = context.newObject(_js_context.getScope(), "Date",
						new Object[] { d.getTime() });
			}

			return jsdate;
		} finally {
			Context.exit();
			// Closes the statement and result set only; the shared connection stays open.
			ConnectionUtil.close(cmd, result);
		}
	}

	/**
	 * 將指定的日期字串轉換為 JavaScript Date 物件。<br>
	 * 其中 <code>pattern</code> 為日期字串所設定的顯示格式。
	 * 
	 * @param dateString
	 *            日期字串
	 * @param pattern
	 *            顯示格式設定，如 <code>("yyyy/MM/dd HH:mm:ss.S Z")</code>
	 * @return
	 * @throws ParseException
	 */
	public Object convertToDate(String dateString, String pattern) throws ParseException {

		Context ctx = Context.enter();
		try {
			// A string that does not fit the pattern throws ParseException after Context.exit has
			// run.
			DateFormat df = new SimpleDateFormat(pattern);

			Date d = df.parse(dateString);
			return ctx.newObject(_js_context.getScope(), "Date",
					new Object[] { d.getTime() });
		} finally {
			Context.exit();
		}

	}

	private void ensureConnectionAvailable() throws SQLException {
		if (_default_conn == null) {
			_default_conn = _srv_context.newDefaultConnection();
			// Keeps every statement pending until commitTransactions or rollbackTransactions.
			_default_conn.setAutoCommit(false);
		}
	}

	/**
	 * 送出 Commit，失敗時執行 Rollback。
	 */
	public void commitTransactions() {

		try {
			// Does nothing when no SQL was ever run through this instance.
			if (_default_conn != null)
				_default_conn.commit();
		} catch (Exception ex) {
			// A failed commit triggers a rollback whose own failure is ignored, then the commit
			// error is rethrown unchecked.
			try {
				_default_conn.rollback();
			} catch (Exception rex) {
			}
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 主動呼叫 Rollback
	 */
	public void rollbackTransactions() {
		try {
			// Rollback errors are swallowed, so callers cannot tell whether it succeeded.
			if (_default_conn != null)
				_default_conn.rollback();
		} catch (Exception ex2) {

		}
	}
}
