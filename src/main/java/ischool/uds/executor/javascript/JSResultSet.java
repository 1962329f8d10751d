package ischool.uds.executor.javascript;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * 於執行 JavaScript 時，可讀取查詢回來的 ResultSet 資料。
 * 
 * 
 */
public class JSResultSet {

	private ResultSet _result = null;
	private Scriptable _scope;

	public JSResultSet(ResultSet result, Scriptable scope) {
		_result = result;
		_scope = scope;
	}

	/**
	 * 是否有下一筆資料
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean next() throws SQLException {
		return _result.next();
	}

	/**
	 * 移到尚未讀取的第一筆
	 * 
	 * @throws SQLException
	 */
	public void beforeFirst() throws SQLException {
		_result.beforeFirst();
	}

	/**
	 * 移到讀取過最後一筆的下一筆
	 * 
	 * @throws SQLException
	 */
	public void afterLast() throws SQLException {
		_result.afterLast();
	}

	/**
	 * 取得指定欄位的資料
	 * 
	 * @param name
	 *            : 欲取得的欄位名稱
	 * @return
	 * @throws SQLException
	 */
	public Object get(String name) throws SQLException {

		String val = _result.getString(name);

		if (val == null)
			val = "";

		return Context.toObject(val, _scope);
	}

	/**
	 * 取得欄位名稱陣列
	 * 
	 * @return
	 * @throws SQLException
	 */
	public NativeArray getColumns() throws SQLException {

		ArrayList<String> columns = new ArrayList<String>();

		ResultSetMetaData md = _result.getMetaData();

		for (int i = 1; i <= md.getColumnCount(); i++) {
			columns.add(md.getColumnLabel(i));
		}

		return new NativeArray(columns.toArray());
	}
}
