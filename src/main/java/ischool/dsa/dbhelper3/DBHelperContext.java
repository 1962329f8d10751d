/*
 * Holds the per-call state that a DB helper rule needs: the service context, an optional
 * connection definition, the rule and its named variables. The connection, UDT parser, converter
 * map and DB builder are each created lazily on first use and reused afterwards. SQL text passes
 * through parseSQL, which applies the UDT rewrite and then substitutes the variables. Callers
 * finish with commitConnection or rollbackConnection and then closeConnection, and each of these
 * does nothing if no connection was ever opened.
 */
package ischool.dsa.dbhelper3;

import ischool.database.DBBuilderFactory;
import ischool.database.IDBBuilder;
import ischool.dsa.dbhelper3.converter.ConverterMap;
import ischool.dsa.dbhelper3.converter.ConverterProvider;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DBConnectionProvider;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.physical.UDTSqlParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DBHelperContext {

	private IServiceContext _context;
	/**
	 * When set, this takes precedence over the service's default connection in newConnection.
	 */
	private Element _connectionElement;
	private Connection _connection;
	private Element _ruleElement;
	private String _serviceName;
	/**
	 * Kept in insertion order with unique names, and parseVariables substitutes in this order.
	 */
	private ArrayList<IVariable> _variables;
	private UDTSqlParser _udtParser;
	/**
	 * Nothing here sets this to true, so connections opened by getConnection are switched out of
	 * auto-commit and need an explicit commit or rollback.
	 */
	private boolean _isAutoCommit;
	private RuleHelper _rule;
	private ConverterMap _converterMap;
	private IDBBuilder _dbBuilder;

	public DBHelperContext(String serviceName, IServiceContext context) {
		_serviceName = serviceName;
		_context = context;
		_variables = new ArrayList<IVariable>();
	}

	public IServiceContext getServiceContext() {
		return _context;
	}

	public void setConnection(Element connectionElement) {
		_connectionElement = connectionElement;
	}

	/**
	 * Setting a rule also rebuilds the RuleHelper that convert and createConverterMap read, so
	 * this must run before the first convert call.
	 */
	public void setRuleElement(Element ruleElement) {
		_ruleElement = ruleElement;
		_isAutoCommit = false;
		_rule = new RuleHelper(_ruleElement);
	}

	public Element getRuleElement() {
		return _ruleElement;
	}

	public RuleHelper getRule() {
		return _rule;
	}

	public void setVariable(IVariable variable)
	{
		// 如果名稱相同就只能指定一個變數值
		// <Variable Name="name1">%name1%</Variable>
		// <Variable Name="name1">%name2%</Variable>
		// 就只會產生 name2 的值

		for (int i = 0; i < _variables.size(); i++)
		{
			IVariable each = _variables.get(i);
			// A repeated name replaces the earlier entry in place and keeps its position, so
			// setting name1 to %name1% and then to %name2% leaves one name1 entry holding the
			// second value.
			if (variable.getName().equals(each.getName()))
			{
				_variables.set(i, variable);
				return;
			}
		}

		_variables.add(variable);
	}

	public List<IVariable> getVariables() {
		return _variables;
	}

	public IVariable getVariable(String source) {
		for (IVariable ivb : _variables)
			if (ivb.getName().equals(source))
				return ivb;

		return null;
	}

	public String getServiceName() {
		return _serviceName;
	}

	public Connection getConnection() {
		// Opened only on the first call, then the same connection is returned for the rest of this
		// context's life.
		if (_connection == null) {
			_connection = newConnection();
			try {
				_connection.setAutoCommit(_isAutoCommit);
			} catch (Exception ex) {
			}
		}
		// If newConnection returned null, setAutoCommit throws a NullPointerException that the
		// catch swallows, so this second check is what reports GET_CONNECTION_ERROR.
		if (_connection == null)
			DBHelperError.GET_CONNECTION_ERROR.throwException(this);

		return _connection;
	}

	public void commitConnection() {
		if (_connection == null)
			return;

		ConnectionUtil.commit(_connection);
	}

	public void rollbackConnection() {
		if (_connection == null)
			return;

		ConnectionUtil.rollback(_connection);
	}

	public void closeConnection() {
		if (_connection == null)
			return;

		ConnectionUtil.closeConnection(_connection);
	}

	public String parseUDT(String sql) {
		// 沒有 UDT 權限就不用處理
		if (!_context.allowUDT())
			return sql;

		// 沒有 $ 表示這個 SQL 不需要 parse
		if (!sql.contains("$"))
			return sql;

		// Built once, and building it calls getConnection, so the first SQL that needs UDT parsing
		// also opens the connection.
		if (_udtParser == null) {
			IDMLEngine dml = UDTFactory.createDML(this.getConnection());
			_udtParser = dml.getSqlParser();
		}

		return _udtParser.parseSQL(sql);
	}

	public String parseVariables(String sql) {
		for (IVariable v : _variables) {
			String vname = v.getName();
			String vvalue = v.getVariable();
			// Each variable is replaced in list order, so a value that itself contains another
			// variable's placeholder is replaced only if that variable comes later in the list.
			sql = SqlHelper.replaceParameter(sql, vname, vvalue);
		} 
		return sql;
	}

	public String parseSQL(String sql) {
		// The UDT rewrite runs before substitution, so a $ that appears only in a variable value
		// is never seen by the UDT parser.
		sql = parseUDT(sql);
		sql = parseVariables(sql);
		return sql;
	}

	public String convert(String converterName, String value) {
		if (_converterMap == null)
			_converterMap = ConverterProvider.createConverterMap(this);

		return ConverterProvider.convert(_converterMap, converterName, value);
	}

	public IDBBuilder getDBBuilder() {
		if (_dbBuilder == null)
			_dbBuilder = DBBuilderFactory.newBuilder(_context.getServerConnectionDriver());

		return _dbBuilder;
	}

	private Connection newConnection() {
		if (_connectionElement != null)
			return DBConnectionProvider.tryCreateConnection(_connectionElement);
		else
		{
			return _context.newDefaultConnection();
		}
	}
}
