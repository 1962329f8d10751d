/*
 * Translates XML request elements into SQL statement text for select, delete, insert and update,
 * without running any of it. Each public method creates a DDL engine on the stored connection,
 * lists the tables, and resolves lowercased table names against that list. It also checks element
 * names against the table's fields and gets the WHERE clause text from ConditionHandler. Select
 * yields one statement, while the other three yield one statement per child element of the
 * request, in document order.
 */
package ischool.udt.services.adapter;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.FieldInformation;
import ischool.udt.IDDLEngine;
import ischool.udt.TableInfoCollection;
import ischool.udt.TableInformation;
import ischool.udt.UDTFactory;
import ischool.udt.exception.UDTException;
import ischool.udt.services.dml.condition.ConditionHandler;
import ischool.udt.services.dml.condition.IConditionStatement;
import ischool.udt.util.Utility;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PhysicalAdapter {
	/**
	 * Used only to create the DDL engine that supplies table metadata at the start of each convert
	 * call.
	 */
	private Connection _connection;

	public PhysicalAdapter(Connection connection) {
		_connection = connection;
	}

	/**
	 * Expects a TableName attribute, a Field child and a Condition child, with optional Order and
	 * Pagination children; an unknown table or field throws before any text is returned.
	 */
	public String convertSelect(Element selectRequestElement) {
		IDDLEngine ddl = UDTFactory.createDDL(_connection);
		TableInfoCollection tables = ddl.listTables();
		Element req = selectRequestElement;

		if (!req.hasAttribute("TableName"))
			throw new DSAServiceException("Select", "995", "Request 缺少TableName屬性");

		// Lowercasing before lookup makes "Student" and "student" resolve to the same table.
		String tableName = req.getAttribute("TableName").toLowerCase();
		TableInformation table = tables.getTable(tableName);
		if (table == null)
			throw new DSAServiceException("Select", "995", "找不到指定的 TableName :" + tableName);

		int fieldCount = 0;
		java.lang.StringBuilder sb = new java.lang.StringBuilder("SELECT ");
		// 取得Fields
		Element fieldRoot = XmlUtil.selectElement(req, "Field");
		// An All child selects every column, and the count bump keeps the empty-field check below
		// from throwing.
		if (!XmlUtil.hasElement(fieldRoot, "All")) {
			for (Element fieldElement : XmlUtil.selectElements(fieldRoot)) {
				String fieldName = fieldElement.getNodeName();
				FieldInformation field = table.getField(fieldName);

				if (field == null)
					throw new DSAServiceException("Select", "995", "table『" + tableName + "』中找不到對應欄位『"
							+ fieldName + "』");

				if (fieldCount > 0)
					sb.append(",");

				// Each field is validated under its element name but written lowercased inside
				// double quotes.
				sb.append("\"").append(fieldName.toLowerCase()).append("\"");
				fieldCount++;
			}
		} else {
			sb.append("* ");
			fieldCount++;
		}

		// Reached only when the Field element has no child elements.
		if (fieldCount == 0)
			throw new DSAServiceException("Select", "995", "未取得任何搜尋欄位");

		// WHERE is always written, so the condition output is placed directly after it.
		sb.append(" FROM \"").append(table.getSyntaxName()).append("\" WHERE ");
		IConditionStatement condition = ConditionHandler.convert(table,
				XmlUtil.selectElement(req, "Condition"));
		sb.append(condition.outputResult());

		// 處理order by
		if (XmlUtil.hasElement(req, "Order")) {
			Element order = XmlUtil.selectElement(req, "Order");
			sb.append(" ORDER BY ");
			int orderCount = 0;
			for (Element orderElement : XmlUtil.selectElements(order)) {
				String fieldName = orderElement.getNodeName();
				FieldInformation field = table.getField(fieldName);

				if (field == null)
					throw new DSAServiceException("Select", "995",
							"處理Order By過程中發生錯誤: 找不到對應的排序欄位:" + fieldName);

				if (orderCount > 0)
					sb.append(",");

				sb.append("\"").append(fieldName.toLowerCase()).append("\" ");
				// Only the text DESC, in any case, sorts descending; any other text, including an
				// empty one, gives ASC.
				if (orderElement.getTextContent().equalsIgnoreCase("DESC"))
					sb.append("DESC");
				else
					sb.append("ASC");
				orderCount++;
			}
		}

		// 處理分頁機制
		// 語法 LIMIT m OFFSET n
		// LIMIT [PageSize] OFFSET [(Page -1 ) * PageSize]
		if (XmlUtil.hasElement(req, "Pagination")) {
			// For example, PageSize 20 and StartPage 3 produce " LIMIT 20 OFFSET 40", since (3 -
			// 1) * 20 = 40.
			sb.append(" LIMIT ");
			Element paginationElement = XmlUtil.selectElement(req,
					"Pagination");
			String ps = XmlUtil.getElementText(paginationElement, "PageSize");
			String sp = XmlUtil.getElementText(paginationElement, "StartPage");

			int pageSize = -1, startPage = -1;
			if (!ps.equals("")) {

				try {
					pageSize = Integer.parseInt(ps);
				} catch (Exception ex) {
					throw new DSAServiceException("Select", "995", "不合法的PageSize參數 :"
							+ ps);
				}
				if (pageSize < 1)
					throw new DSAServiceException("Select", "995", "PageSize必須大於等於1 :"
							+ ps);

				sb.append(ps);
			}

			if (!sp.equals("")) {
				try {
					startPage = Integer.parseInt(sp);
				} catch (Exception ex) {
					throw new DSAServiceException("Select", "995", "不合法的StartPage參數 :"
							+ sp);
				}

				if (startPage < 1)
					throw new DSAServiceException("Select", "995", "StartPage必須大於等於1 :"
							+ sp);
				sb.append(" OFFSET ").append((startPage - 1) * pageSize);
			}
		}

		return sb.toString();
	}

	/**
	 * Each child element names a table and carries its own Condition; an unknown table throws, so
	 * no partial array is returned.
	 */
	public String[] convertDelete(Element deleteRequestElement) {
		IDDLEngine ddl = UDTFactory.createDDL(_connection);
		TableInfoCollection tables = ddl.listTables();
		Element req = deleteRequestElement;
		ArrayList<String> sqls = new ArrayList<String>();

		for (Element subElement : XmlUtil.selectElements(req)) {
			java.lang.StringBuilder sb = new java.lang.StringBuilder(
					"DELETE FROM ");
			String tableName = subElement.getNodeName().toLowerCase();
			TableInformation table = tables.getTable(tableName);

			if (table == null)
				throw new DSAServiceException("DELETE", "995", "不存在的 Table :"
						+ tableName);

			sb.append(table.getSyntaxName()).append(" WHERE ");
			IConditionStatement condition = ConditionHandler.convert(table,
					XmlUtil.selectElement(subElement, "Condition"));
			sb.append(condition.outputResult());
			sqls.add(sb.toString());
		}

		return sqls.toArray(new String[0]);
	}

	/**
	 * Each child element names a table, and its children map column names to values; a table
	 * element with no children produces no statement.
	 */
	public String[] convertInsert(Element insertRequestElement) {
		IDDLEngine ddl = UDTFactory.createDDL(_connection);
		TableInfoCollection tables = ddl.listTables();
		Element req = insertRequestElement;
		ArrayList<String> sqls = new ArrayList<String>();

		for (Element subElement : XmlUtil.selectElements(req)) {
			java.lang.StringBuilder sb = new java.lang.StringBuilder(
					"INSERT INTO ");
			String tableName = subElement.getNodeName().toLowerCase();
			TableInformation table = tables.getTable(tableName);

			if (table == null)
				throw new DSAServiceException("insert", "995", "找不到對應的 table :"
						+ tableName);

			sb.append(table.getSyntaxName()).append("(");
			java.lang.StringBuilder fieldSB = new java.lang.StringBuilder();
			java.lang.StringBuilder valueSB = new java.lang.StringBuilder();

			List<Element> subElements = XmlUtil.selectElements(subElement);
			int index = 0;
			for (Element fieldElement : subElements) {
				String fieldName = fieldElement.getNodeName();
				FieldInformation field = table.getField(fieldName);

				// uid and last_update pass this check even when the table's field list does not
				// contain them.
				if (field == null
						&& !(fieldName.equalsIgnoreCase("uid") || fieldName
								.equalsIgnoreCase("last_update")))
					throw new DSAServiceException("insert", "995", "table『"
							+ tableName + "』中找不到對應欄位『" + fieldName + "』");

				String value = fieldElement.getTextContent();
				// Values go through Utility.parseSQLValue before being quoted below.
				value = Utility.parseSQLValue(value);

				fieldSB.append("\"").append(fieldName.toLowerCase()).append(
						"\"");

				// Empty text or the word null, in any case, becomes SQL null; otherwise the value
				// is single-quoted, so <name>Amy</name> adds "name" and 'Amy'.
				if (value.isEmpty() || value.equalsIgnoreCase("null"))
					valueSB.append("null");
				else
					valueSB.append("'" + value + "'");

				index++;
				// Commas are placed between entries by comparing the running index with the child
				// count, so no trailing comma is written.
				if (index != subElements.size()) {
					fieldSB.append(",");
					valueSB.append(",");
				}
			}

			// Skips the empty "INSERT INTO t() VALUES ();" that a childless table element would
			// otherwise produce.
			if (fieldSB.length() != 0) {
				sb.append(fieldSB.toString()).append(") VALUES (").append(
						valueSB).append(");");
				sqls.add(sb.toString());
			}
		}

		return sqls.toArray(new String[0]);
	}

	/**
	 * Each child element names a table with Field and Condition children, and failures here raise
	 * UDTException rather than DSAServiceException.
	 */
	public String[] convertUpdate(Element updateRequestElement) {
		IDDLEngine ddl = UDTFactory.createDDL(_connection);
		TableInfoCollection tables = ddl.listTables();
		Element req = updateRequestElement;
		ArrayList<String> sqls = new ArrayList<String>();

		for (Element subElement : XmlUtil.selectElements(req)) {
			java.lang.StringBuilder sb = new java.lang.StringBuilder("UPDATE ");
			String tableName = subElement.getNodeName().toLowerCase();
			TableInformation table = tables.getTable(tableName);

			if (table == null)
				throw new UDTException("查無table :" + tableName);

			// Starting SET with last_update=now() means every listed field can be appended with a
			// leading comma.
			sb.append(table.getSyntaxName()).append(" SET last_update=now()");
			IConditionStatement condition = ConditionHandler.convert(table,
					XmlUtil.selectElement(subElement, "Condition"));
			Element fieldRootElement = XmlUtil
					.selectElement(subElement, "Field");

			for (Element fieldElement : XmlUtil
					.selectElements(fieldRootElement)) {
				// Here the name is lowercased before the field lookup, unlike in select and
				// insert.
				String fieldName = fieldElement.getNodeName().toLowerCase();
				FieldInformation field = table.getField(fieldName);

				if (field == null)
					throw new UDTException("table『" + tableName + "』中找不到對應欄位『"
							+ fieldElement.getNodeName() + "』", null);

				String value = fieldElement.getTextContent();
				value = Utility.parseSQLValue(value);

				sb.append(",").append("\"").append(fieldName.toLowerCase())
						.append("\"=");
				// Same null rule as insert: empty text or null in any case writes SQL null instead
				// of a quoted value.
				if (value.isEmpty() || value.equalsIgnoreCase("Null"))
					sb.append("null");
				else
					sb.append("'" + value + "'");
			}

			// The condition was converted before the fields were processed, but its text is
			// appended last.
			sb.append(" WHERE ").append(condition.outputResult());
			sqls.add(sb.toString());
		}

		return sqls.toArray(new String[0]);
	}
}
