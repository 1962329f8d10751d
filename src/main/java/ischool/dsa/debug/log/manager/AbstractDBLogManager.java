/*
 * Implements the log manager operations on a SQL table named log through a JDBC connection that a
 * subclass hands in with setConnection before any call, and that dispose closes. Reads run a query
 * and turn each row into a Log element through addLogElement, whose flags pick which of the
 * request, response, process and exception columns are copied. Deletes and counts run single
 * statements. Filter strings are quoted with escapeSql and joined into the SQL text, while
 * identities, dates and paging values are bound as parameters. SQL failures are rethrown wrapped
 * in DSAServiceException or DSAServerException, except in getCount.
 */
package ischool.dsa.debug.log.manager;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public abstract class AbstractDBLogManager implements ILogManager {
	/**
	 * Used by every database method here; it is set only through setConnection.
	 */
	protected Connection connection;

	protected void setConnection(Connection connection)
	{
		this.connection = connection;
	}
	
	protected void closeConnection()
	{
		ConnectionUtil.closeConnection(connection);
	}	
	
	@Override
	public Element getLog(String identity) {
		// Each row with this identity becomes one Log element, oldest first, with request,
		// response, process log and exception all included.
		String sql = "select * from log where identity=? order by log_time asc";
		Element rsp = XmlUtil.createElement("Logs");
		rsp.setAttribute("LogID", identity);
		
		try
		{
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, identity);
			
			ResultSet rs = ps.executeQuery();
			
			while(rs.next())
			{
				addLogElement(rsp, rs);
			}
			
			rs.close();
			ps.close();
			
			return rsp;
		}
		catch(SQLException ex)
		{
			throw new DSAServiceException(this,"","取出資料時發生 SQL 資料錯誤.",ex);
		}
	}
	
	/**
	 * Full form used by getLog(identity): all three content flags are on and logException is 1, so
	 * the exception text is written.
	 */
	private Element addLogElement(Element parentElement, ResultSet rs) throws SQLException
	{
		return addLogElement(parentElement, rs, true, true, true, 1);
	}
	/**
	 * 反出Log格式
	 * @param logReq 是否Log DS Request
	 * @param logResp 是否Log DS Response
	 * @param logProcess 是否Log Process
	 * @param logException 是否Log Exception
	 * 				0 - 不輸出
	 * 				1 - 輸出Exception
	 * 				-1 - 根據Exception輸出HasException，Exception不輸出
	 */
	private Element addLogElement(Element parentElement, ResultSet rs, boolean logReq, boolean logResp, boolean logProcess, int logException) throws SQLException
	{
		// Reads columns by name, so any select list feeding this method must include every fixed
		// column read here, plus dsrequest, dsresponse, process_log or exception only when the
		// matching flag asks for them.
		Element logElement = XmlUtil.addElement(parentElement, "Log");
		
		String serverName = rs.getString("dsa_server_name");
		createPropertyElement(logElement,"DSAServerName", serverName);
		
		String applicationName = rs.getString("dsa_application_name");
		createPropertyElement(logElement,"ApplicationName", applicationName);
		
		String contractName = rs.getString("dsa_contract_name");
		createPropertyElement(logElement,"ContractName", contractName);
		
		String logTime = rs.getString("log_time");
		createPropertyElement(logElement, "LogTime", logTime);
		
		String userInfo = rs.getString("user_info");
		// user_info, client_info and server_info are always parsed as XML and appended as child
		// elements, not stored as text.
		createPropertyElement(logElement, "UserInfo", userInfo,true);
				
		String clientInfo = rs.getString("client_info");
		createPropertyElement(logElement, "ClientInfo", clientInfo,true);
		
		String serverInfo = rs.getString("server_info");
		createPropertyElement(logElement, "ServerInfo", serverInfo,true);
		
		String dataCompressed = rs.getString("data_compressed");
		// A value starting with t counts as compressed, so "t" or "true" gives true and "f" or
		// "false" gives false.
		boolean isCompressed = dataCompressed.startsWith("t");
		createPropertyElement(logElement, "DataCompressed", String.valueOf(isCompressed));
		
		String identity = rs.getString("identity");
		logElement.setAttribute("LogID", identity);
		if(logReq)
		{
			String dsrequest = rs.getString("dsrequest");
			// Compressed data is written as plain text and uncompressed data is parsed as XML; the
			// same rule applies to DSResponse and ProcessLog.
			createPropertyElement(logElement, "DSRequest", dsrequest,!isCompressed);
		}
		
		if(logResp)
		{
			String dsresponse = rs.getString("dsresponse");
			createPropertyElement(logElement, "DSResponse", dsresponse,!isCompressed);
		}
		
		if(logProcess)
		{
			String processLog = rs.getString("process_log");
			
			createPropertyElement(logElement, "ProcessLog", processLog, !isCompressed);
		}
		if(logException==1)
		{
			String exception = rs.getString("exception");
			createPropertyElement(logElement, "Exception", exception, false);
		}else if(logException==-1){
			String exception = rs.getString("exception");
			boolean hasEx=false;
			if(exception==null)
				hasEx=false;
			else if(exception.isEmpty() ==true)
				hasEx=false;
			else
				hasEx=true;
			createPropertyElement(logElement, "HasException", String.valueOf(hasEx),false);
		}
		String processTime = rs.getString("process_time");
		createPropertyElement(logElement, "ProcessTime", processTime);
		
		return logElement;
	}
	
	@Override
	public int getLogCount(String serverName, String applicationName, String contractName, String serviceName) {
		// Starts from the condition true so each filter can be appended as " and ...", and an
		// empty argument adds no filter. For example, serverName A with the rest empty gives
		// select count(*) from log where true and dsa_server_name='A'.
		StringBuilder sb = new StringBuilder("true");
		if(!serverName.isEmpty())
			sb.append(" and dsa_server_name='").append(escapeSql(serverName)).append("'");
		if(!applicationName.isEmpty())
			sb.append(" and dsa_application_name='").append(escapeSql(applicationName)).append("'");
		if(!contractName.isEmpty())
			sb.append(" and dsa_contract_name='").append(escapeSql(contractName)).append("'");
		if(!serviceName.isEmpty())
			sb.append(" and dsa_service_name='").append(escapeSql(serviceName)).append("'");
		String sql = new StringBuilder("select count(*) from log where ").append(sb.toString()).toString();
		return getCount(sql);
	}

	@Override
	public Element rank(TargetType type, int top, String start, String end) {
		Element rsp = XmlUtil.createElement("Response");
		int rank = 1;
		// @@Condition is a placeholder filled below with the date filter; top goes straight into
		// the limit clause, and the grouped column comes from type.getDBColumn().
		String sql = new StringBuilder("select count(*) as count ,")
			.append(type.getDBColumn())
			.append(" from log where @@Condition ")
			.append("group by ").append(type.getDBColumn())
			.append(" order by count desc ")
			.append("limit ")
			.append(top)
			.toString();
		
		// Same pattern as getLogCount: true plus optional bounds, both inclusive here. With start
		// S and end empty, the condition is true and log_time>='S'.
		String dateCondition = "true ";
		if(!start.isEmpty())
			dateCondition += "and log_time>='" + escapeSql(start) +"' ";
		if(!end.isEmpty())
			dateCondition += "and log_time<='" + escapeSql(end) +"' ";
		
		sql = sql.replace("@@Condition", dateCondition);
		
		try
		{
			Statement ps = connection.createStatement();
			
			ResultSet rs = ps.executeQuery(sql);
			
			while(rs.next())
			{
				int count = rs.getInt("count");
				String name = rs.getString(type.getDBColumn());
				
				// Rows arrive in descending count order, so rank numbers them 1, 2, 3 and so on;
				// each item element is named after type.toString().
				Element item = XmlUtil.addElement(rsp, type.toString());
				item.setAttribute("Rank", String.valueOf(rank));
				item.setAttribute("Count", String.valueOf(count));
				item.setAttribute("Name", name);
				rank++;
			}
			
			return rsp;
		}
		catch(SQLException ex)
		{
			throw new DSAServiceException(this,"","取出資料時發生 SQL 資料錯誤.",ex);
		}
	}
	
	// Doubles single quotes so a value can sit inside a SQL string literal
	private static String escapeSql(String value)
	{
		return value.replace("'", "''");
	}
	
	/**
	 * Returns the first column of the first row. count stays -1 when no row comes back or when a
	 * SQLException is thrown, since that exception is caught here and not rethrown.
	 */
	private int getCount(String sql)
	{
		int count = -1;
		try
		{
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if(rs.next())
				count = rs.getInt(1);
			rs.close();
			st.close();
		}
		catch(SQLException e)
		{
		}
		return count;
	}
	
	
	/**
	 * When xmlContent is true the value is parsed with XmlHelper.parseXml and the result is
	 * appended under the Property element; otherwise the value becomes its text.
	 */
	private Element createPropertyElement(Element source, String propertyName, String propertyValue, boolean xmlContent)
	{
		Element propElement = createPropertyElement(source, propertyName);
		if(xmlContent)
		{
			Element content = XmlHelper.parseXml(propertyValue);
			XmlUtil.appendElement(propElement, content);
		}
		else
		{
			propElement.setTextContent(propertyValue);
		}		
		
		return propElement;
	}
	
	private Element createPropertyElement(Element source, String propertyName, String propertyValue)
	{
		return createPropertyElement(source, propertyName, propertyValue, false);
	}
	
	private Element createPropertyElement(Element source, String propertyName)
	{
		Element propElement = XmlUtil.addElement(source, "Property");
		propElement.setAttribute("Name", propertyName);
		
		return propElement;
	}

	@Override
	public Element getLog(Date start, Date end, int limit,int offset) {
		// Leaves out dsrequest and dsresponse, which addLogElement skips when its request and
		// response flags are false; exception is kept because the -1 mode reads it.
		String sql = 
			"select " + 
				"dsa_server_name, " + 
				"dsa_application_name, " + 
				"dsa_contract_name, " + 
				"dsa_service_name, " + 
				"log_time, " +  
				"user_info, " + 
				"client_info, " + 
				"server_info, " + 
				"identity, " + 
				"process_log, " +
				"process_time, " +
				"exception," +
				"data_compressed " + 
			"from log " +
			"where log_time>? and log_time<? " +
			"order by log_time " +
			"limit ? offset ?";
		java.sql.Timestamp d1 = new java.sql.Timestamp(start.getTime());
		java.sql.Timestamp d2 = new java.sql.Timestamp(end.getTime());

		Element rsp = XmlUtil.createElement("Response");
		rsp.setAttribute("Limit", String.valueOf(limit));
		rsp.setAttribute("Offset", String.valueOf(offset));
		rsp.setAttribute("StartTime", Converter.toDateString(start));
		rsp.setAttribute("EndTime", Converter.toDateString(end));		
		
		try
		{
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setTimestamp(1, d1);
			ps.setTimestamp(2, d2);
			ps.setInt(3, limit);
			ps.setInt(4, offset);
			
			ResultSet rs = ps.executeQuery();
			
			while(rs.next())
			{
				// Summary rows only: no request, response or process log, and just the
				// HasException flag.
				addLogElement(rsp, rs, false, false,false, -1);
			}
			
			rs.close();
			ps.close();
			
			// Counts every row in the same range, exclusive at both ends, ignoring limit and
			// offset, so Count is the total a caller can page through.
			sql = "select count(*) as c from log where log_time>? and log_time<?";
			ps = connection.prepareStatement(sql);
			ps.setTimestamp(1, d1);
			ps.setTimestamp(2, d2);
			
			rs = ps.executeQuery();
			if(rs.next())
			{
				int count = rs.getInt("c");
				rsp.setAttribute("Count", String.valueOf(count));
			}
			
			rs.close();
			ps.close();
			
			return rsp;
		}
		catch(SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceExecutionError("取得 LOG 時發生資料庫處理錯誤"),ex);
		}
	}

	@Override
	public void removeAllLog() {
		try
		{
			Statement st = connection.createStatement();
			st.executeUpdate("delete from log");
			st.close();
		}
		catch(SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceExecutionError("刪除 LOG 時發生資料庫處理錯誤"),ex);
		}		
	}

	@Override
	public void removeLog(String logID) {
		try
		{
			PreparedStatement ps = connection.prepareStatement("delete from log where identity=?");
			ps.setString(1, logID);
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceExecutionError("刪除 LOG 時發生資料庫處理錯誤"),ex);
		}		
	}

	@Override
	public void removeLog(Date start, Date end) {
		// Both bounds are exclusive, matching getLog(Date, Date, int, int), so rows logged exactly
		// at start or end are kept.
		String sql = "delete from log where log_time>? and log_time<?";
		java.sql.Timestamp d1 = new java.sql.Timestamp(start.getTime());
		java.sql.Timestamp d2 = new java.sql.Timestamp(end.getTime());
		
		try
		{
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setTimestamp(1, d1);
			ps.setTimestamp(2, d2);
			
			
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceExecutionError("刪除 LOG 時發生資料庫處理錯誤"),ex);
		}		
	}

	@Override
	public Element getLogs(List<String> logIDList) {
		StringBuilder sb = new StringBuilder();
		// Starts from WHERE false and adds one "or identity=?" per ID. Two IDs give WHERE false or
		// identity=? or identity=?, and an empty list matches no rows.
		String sql = 
		"SELECT id, " + 
				"dsa_server_name, " + 
				"dsa_application_name, " + 
				"dsa_contract_name, " + 
				"dsa_service_name, " + 
				"log_time, " + 
				"user_info, " + 
				"client_info, " + 
				"server_info, " + 
				"identity, " + 
				"process_time, " +
				"data_compressed " + 
		"FROM \"log\" " + 
		"WHERE false";
		sb.append(sql);

		for(int i = 0 ; i < logIDList.size() ; i++)
		{
			sb.append(" or identity=?");
		}
		
		sql = sb.toString();
		
		Element rsp = XmlUtil.createElement("Response");
		
		try
		{
			PreparedStatement st = connection.prepareStatement(sql);
			int paramIndex = 1;
			for(String logid : logIDList)
			{
				st.setString(paramIndex++, logid);
			}
			ResultSet rs = st.executeQuery();
			
			while(rs.next())
			{
				// logException 0 writes no exception data, which is why the exception column is
				// not selected above.
				addLogElement(rsp, rs, false, false, false, 0);
			}
			
			rs.close();
			st.close();
			
			return rsp;
		}
		catch(SQLException ex)
		{
			throw new DSAServerException(DSStatus.ServiceExecutionError("查詢 LOG 時發生資料庫處理錯誤"),ex);
		}
	}

	@Override
	public Element getProcessLog(String identity) {
		String sql = "select * from log where identity=? order by log_time asc";
		Element rsp = XmlUtil.createElement("Logs");
		rsp.setAttribute("LogID", identity);
		
		try
		{
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, identity);
			
			ResultSet rs = ps.executeQuery();
			
			while(rs.next())
			{
				// Same query as getLog(identity), but only the process log and exception text are
				// copied besides the fixed fields.
				addLogElement(rsp, rs, false, false, true, 1);
			}
			
			rs.close();
			ps.close();
			
			return rsp;
		}
		catch(SQLException ex)
		{
			throw new DSAServiceException(this,"","取出資料時發生 SQL 資料錯誤.",ex);
		}
	}
	
	@Override
	public Element query(String sql) {
		Element rsp = XmlUtil.createElement("Response");
		
		try
		{
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// Index numbers records from 0; each column becomes a child element named after its
			// column name, and null values are written as empty text.
			int index = 0;
			while(rs.next())
			{
				Element record = XmlUtil.addElement(rsp, "Record");
				
				record.setAttribute("Index", String.valueOf(index));
				
				for(int i = 1 ; i<= rs.getMetaData().getColumnCount() ; i++)
				{
					String label = rs.getMetaData().getColumnName(i);
					String value = rs.getString(label);
					if(value==null)
						value = "";
					XmlUtil.addElement(record, label, value);
				}
				index ++;
			}
			
			rs.close();
			st.close();
			
			return rsp;
		}
		catch(SQLException ex)
		{
			throw new DSAServiceException(this,"","取出資料時發生 SQL 資料錯誤.",ex);
		}
	}
	
	/**
	 * Runs the given statement text as it is, without escaping, and discards the affected row
	 * count.
	 */
	@Override
	public void command(String sql) {
		try
		{
			Statement st = connection.createStatement();
			st.executeUpdate(sql);
			st.close();
		}
		catch(SQLException ex)
		{
			throw new DSAServiceException(this,"","執行時發生 SQL 錯誤.",ex);
		}
	}
	
	@Override
	public void dispose() {
		// Releases the connection handed in through setConnection.
		closeConnection();
	}
}
