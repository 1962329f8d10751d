/*
 * Runs service actions that turn XML requests into SQL executed on a connection opened for each
 * call. Select, Insert, Update and Delete build their statements through PhysicalAdapter. Query
 * and Command take raw SQL from the request. GetChangeSet and GetLastTimestamp read the update log
 * through the DML engine. When isBatchProcess is true, the write actions pass their statements to
 * addBatch instead of executing them. Results go into response as XML, and connections are
 * released in finally blocks around execution.
 */
package ischool.udt.services.dml;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.UpdateLog;
import ischool.udt.exception.UDTException;
import ischool.udt.services.adapter.PhysicalAdapter;
import ischool.udt.types.DataType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * supported actions : 
 * Select, Insert, Update, Delete, Query, Command, GetChangeSet, GetLastTimestamp
 *
 */
public class DMLServices extends DocumentService {
	public void delete() throws Exception {
		Connection connection = this.newDefaultConnection();
		IDMLEngine dml = UDTFactory.createDML(connection);
		// Starts empty, so in batch mode the response has no Update children. Otherwise there is
		// one Update per statement, in request order.
		int[] updateResult = {};

		Element req = this.request.getContent();
		PhysicalAdapter adapter = new PhysicalAdapter(connection);
		String[] sql = adapter.convertDelete(req);

		try {
			if (this.isBatchProcess())
				this.addBatch(sql);
			else
				updateResult = dml.batchDelete(sql);
		} catch (Exception ex) {
			// Any execution failure is reported with code 995, wrapping the cause.
			throw new DSAServiceException("Delete", "995", "刪除資料失敗", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		Element rsp = XmlUtil.createElement("Response");
		for (int updateCount : updateResult)
			XmlUtil.addElement(rsp, "Update", String.valueOf(updateCount));

		this.response.setContent(rsp);
	}

	/**
	 * Runs the inserts with autocommit off so that they commit together. It then reports every UID
	 * between the value before the insert plus one and the value after the commit. If the counter
	 * reads 100 before and 103 after, the response lists NewUID 101, 102 and 103. If nothing was
	 * inserted, 101 exceeds 100 and no NewUID is written.
	 */
	public void insert() throws Exception {
		Connection connection = this.newDefaultConnection();
		IDMLEngine dml;

		try {
			connection.setAutoCommit(false);
			dml = UDTFactory.createDML(connection);
			int currentUID = dml.getCurrentUID() + 1; // 取得目前成長的 UID。

			Element req = this.request.getContent();
			PhysicalAdapter adapter = new PhysicalAdapter(connection);
			String[] sqls = adapter.convertInsert(req);

			if (!this.isBatchProcess()) {
				dml.batchInsert(sqls);

				connection.commit();

				int lastUID = dml.getCurrentUID(); // 取得此次異動的最後 UID，並將此區間轉交給 client。
				Element rsp = XmlUtil.createElement("Response");
				for (int i = currentUID; i <= lastUID; i++) {
					XmlUtil.addElement(rsp, "NewUID", String.valueOf(i));
				}

				this.response.setContent(rsp);
			} else {
				// In batch mode no response content is set.
				this.addBatch(sqls);
			}
		} catch (Exception ex) {			
			// Every failure, including adapter validation errors, is wrapped with code 000.
			throw new DSAServiceException(this, "000", "執行新增時發生錯誤", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * Sums the per-statement update counts into one Update value; in batch mode it reports 0. Only
	 * SQLException is wrapped, so adapter UDTExceptions propagate unchanged.
	 */
	public void update() throws Exception {
		Connection connection = this.newDefaultConnection();
		IDMLEngine dml = UDTFactory.createDML(connection);

		Element req = this.request.getContent();
		try {
			PhysicalAdapter adapter = new PhysicalAdapter(connection);
			String[] sqls = adapter.convertUpdate(req);
			int result = 0;

			if (!this.isBatchProcess()) {
				// Autocommit is disabled only on the direct path, so the batch of updates commits
				// as one unit.
				connection.setAutoCommit(false);
				int[] results = dml.batchUpdate(sqls);				
				for (int i = 0; i < results.length; i++) {
					result += results[i];
				}
				
				connection.commit();							
			} else
				this.addBatch(sqls);

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Update", String.valueOf(result));

			this.response.setContent(rsp);

		} catch (SQLException ex) {
			throw new DSAServiceException("Update", "995", "更新資料失敗", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * Each row becomes an element named by the TableName attribute exactly as sent, with one child
	 * per result column.
	 */
	public void select() throws Exception {
		Connection connection = this.newDefaultConnection();
		connection.setAutoCommit(false);
		IDMLEngine dml = UDTFactory.createDML(connection);

		Element req = this.request.getContent();
		PhysicalAdapter adapter = new PhysicalAdapter(connection);
		String sql = adapter.convertSelect(req);
		String tableName = req.getAttribute("TableName");

		try {
			ResultSet rs = dml.select(sql);

			Element rsp = XmlUtil.createElement("Response");

			while (rs.next()) {
				Element record = XmlUtil.addElement(rsp, tableName);
				// 迴圈取得所有欄位
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Element fieldElement = XmlUtil.addElement(record, rs
							.getMetaData().getColumnName(i));
					String value = rs.getString(i);
					value = (value == null) ? "" : value;

					// 針對特殊型態進行額外的處理
					String typeName = rs.getMetaData().getColumnTypeName(i);
					// A bool column keeps an empty value for SQL null; otherwise getBoolean
					// rewrites it to "true" or "false".
					if (typeName.equalsIgnoreCase("bool")) {
						if (!value.equalsIgnoreCase("")) {
							value = (rs.getBoolean(i)) ? "true" : "false";
						}
					} else if (typeName.equalsIgnoreCase("timestamp")) {
						// Timestamps are parsed from their string form and re-rendered as
						// yyyy/MM/dd HH:mm:ss.
						Date date = Converter.toDate(value);
						value = Converter.toDateString(date, "yyyy/MM/dd HH:mm:ss" , "") ;
					}

					fieldElement.setTextContent(value);
				}
			}

			rs.close();
			this.response.setContent(rsp);

		} catch (Exception ex) {
			// Any failure during execution or XML building is rethrown as UDTException.
			throw new UDTException("執行資料庫查詢時發生錯誤", ex);
		} finally {
			connection.close();
		}
	}

	/**
	 * Executes the raw SQL in the SQL child. Column names, 1-based indexes and UDT types derived
	 * from the JDBC type code go into Metadata. Rows are then written as Record elements whose
	 * Column children carry the same Index values.
	 */
	public void query() {
		Element req = this.request.getContent();
		String sql = XmlUtil.getElementText(req, "SQL");
		Connection connection = this.newDefaultConnection();
		Element rsp = XmlUtil.createElement("Response");

		try {
			IDMLEngine dml = UDTFactory.createDML(connection);
			ResultSet rs = dml.select(sql);

			// 將metadata 加到輸出結果中
			Element metadata = XmlUtil.addElement(rsp, "Metadata");

			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// 取得欄位名稱, UDT 型態
				String columnName = rs.getMetaData().getColumnName(i);
				String index = String.valueOf(i);
				int type = rs.getMetaData().getColumnType(i);
				DataType dt = DataType.valueOfUDT(type);

				Element column = XmlUtil.addElement(metadata, "Column");
				column.setAttribute("Field", columnName);
				column.setAttribute("Index", index);
				column.setAttribute("Type", dt.toUDTType());
			}

			while (rs.next()) {
				Element record = XmlUtil.addElement(rsp, "Record");
				// 迴圈取得所有欄位
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Element fieldElement = XmlUtil.addElement(record, "Column");
					fieldElement.setAttribute("Index", String.valueOf(i));

					String value = rs.getString(i);
					value = (value == null) ? "" : value;

					// 針對特殊型態進行額外的處理
					String typeName = rs.getMetaData().getColumnTypeName(i);
					if (typeName.equalsIgnoreCase("bool")) {
						if (!value.equalsIgnoreCase("")) {
							value = (rs.getBoolean(i)) ? "true" : "false";
						}
					} else if (typeName.equalsIgnoreCase("timestamp")) {
						// Unlike select, this reads the column through getTimestamp and uses
						// Converter's default format.
						value = Converter.toDateString(rs.getTimestamp(i));
					}

					fieldElement.setTextContent(value);
				}
			}

			rs.close();
		} catch (SQLException ex) {
			// Code 996 marks JDBC errors, while 995 below marks errors raised by the DML engine.
			throw new DSAServiceException("query", "996", "執行資料庫解析時發生錯誤", ex);
		} catch (UDTException ex) {
			throw new DSAServiceException("query", "995", "執行資料庫查詢時發生錯誤", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		this.response.setContent(rsp);
	}

	/**
	 * Runs the text of each Command child as SQL with autocommit off and commits once after all
	 * succeed; the response reports the summed update count.
	 */
	public void command() throws Exception {
		Connection connection = this.newDefaultConnection();
		connection.setAutoCommit(false);
		IDMLEngine dml = UDTFactory.createDML(connection);

		Element req = this.request.getContent();
		ArrayList<String> sqls = new ArrayList<String>();
		for (Element sqlElement : XmlUtil.selectElements(req, "Command")) {
			String sql = sqlElement.getTextContent();
			sqls.add(sql);
		}

		try {
			int result = 0;

			if (this.isBatchProcess()) {
				// 批次模式下先將每段 sql 重新解析後再加入批次
				List<String> cmds = new ArrayList<String>();
				for (String sql : sqls) {
					// Batch mode stores each command after it passes through the engine's SQL
					// parser, whereas direct execution hands the raw text to batchUpdate.
					sql = dml.getSqlParser().parseSQL(sql);
					cmds.add(sql);
				}

				String[] parsed = cmds.toArray(new String[0]);
				this.addBatch(parsed);
			} else {
				int[] results = dml.batchUpdate(sqls.toArray());
				for (int i = 0; i < results.length; i++) {
					result += results[i];
				}
				connection.commit();
			}

			Element rsp = XmlUtil.createElement("Response");
			XmlUtil.addElement(rsp, "Update", String.valueOf(result));

			this.response.setContent(rsp);

		} catch (SQLException e) {
			SQLException ex = e;
			// Rolls back before rethrowing. When the exception has a chained next exception, that
			// one is reported instead.
			ConnectionUtil.rollback(connection);
			if (ex.getNextException() != null)
				ex = ex.getNextException();

			throw new DSAServiceException("Update", "995", "更新資料庫時發生錯誤", ex);
		} catch (Exception ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException("Update", "996", "更新資料時發生未預期錯誤", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}
	}

	/**
	 * Collapses update-log entries newer than Condition/Sequence into one Change per data UID.
	 * Action and TableName inside Condition filter entries case-insensitively, and an empty value
	 * means no filter. The TableName, Action or All children on the request root decide which
	 * attributes appear. Three matching logs for one UID give a single Change with Count 3,
	 * carrying the third log's timestamp and sequence.
	 */
	public void getChangeSet() throws Exception {
		Connection connection = this.newDefaultConnection();
		IDMLEngine dml = UDTFactory.createDML(connection);

		Element req = this.request.getContent();
		Element conditionElement = XmlUtil.selectElement(req, "Condition");
		if (conditionElement == null)
			throw new Exception("缺少Condition 欄位");
		Element seqElement = XmlUtil.selectElement(conditionElement, "Sequence");
		if (seqElement == null)
			throw new Exception("Condition中缺少 Sequence 欄位");
		String seq = seqElement.getTextContent();

		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element rsp = doc.createElement("Changes");
		doc.appendChild(rsp);

		String tableName;
		String action;
		boolean needTableName;
		boolean needAction;

		try {
			tableName = XmlUtil.getElementText(conditionElement, "TableName");
			action = XmlUtil.getElementText(conditionElement, "Action");
			needTableName = XmlUtil.hasElement(req, "TableName");
			needAction = XmlUtil.hasElement(req, "Action");
			if (XmlUtil.hasElement(req, "All")) {
				needAction = true;
				needTableName = true;
			}

			List<UpdateLog> logs = dml.getUpdateLogs(seq);
			for (UpdateLog log : logs) {
				// filter action
				if (!action.equals("")
						&& !action.equalsIgnoreCase(log.getAction()))
					continue;

				// filter table name
				if (!tableName.equals("")
						&& !log.getTableName().equalsIgnoreCase(tableName))
					continue;

				// 尋找是否已經有記錄，如果已經有了就backtrack 更新最後的一筆記錄
				Element record = null;
				// Linear search over Change elements already written. This is why the response is
				// built in its own Document rather than merged at the end.
				for (Element changeElement : XmlUtil.selectElements(rsp,
						"Change")) {
					if (changeElement.getAttribute("DataID")
							.equals(log.getUID())) {
						record = changeElement;
						break;
					}
				}

				if (record == null) {
					record = doc.createElement("Change");
					rsp.appendChild(record);

					record.setAttribute("DataID", log.getUID());
					// These attributes come from the first log seen for the UID; later logs do not
					// overwrite them.
					if (needTableName)
						record.setAttribute("TableName", log.getTableName());

					if (needAction)
						record.setAttribute("Action", log.getAction()
								.toUpperCase());
				}

				int count = 0;
				// Count starts empty on a new Change, so the first log sets it to 1.
				String countString = record.getAttribute("Count");
				if (!countString.equals(""))
					count = Integer.parseInt(countString);
				count++;

				record.setAttribute("LastTimestamp", log.getLogTime());
				record.setAttribute("LastSequence", log.getSequence());
				record.setAttribute("Count", Integer.toString(count));
			}

		} catch (UDTException ex) {
			throw new DSAServiceException("GetChangeSet", "995", "取得資料失敗", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		this.response.setContent(rsp);
	}

	/**
	 * Returns the last log sequence recorded for the TableName given in the request, as the
	 * Sequence attribute of the response element.
	 */
	public void getLastTimestamp() throws Exception{
		Connection connection = this.newDefaultConnection();
		IDMLEngine dml = UDTFactory.createDML(connection);

		Element req = this.request.getContent();
		String tableName = XmlUtil.getElementText(req, "TableName");

		try {
			String seq = dml.getLastSequence(tableName);		
			Element infoElement = XmlUtil.createElement("Imformation");
			infoElement.setAttribute("Sequence", seq);
			this.response.setContent(infoElement);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

	}
}
