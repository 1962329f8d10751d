/*
 * Runs a select described by a service definition and writes the rows into the response. execute
 * builds a UDT Request element from the definition and the caller's request: table, fields,
 * conditions, order and pagination. PhysicalAdapter turns it into SQL, the DML engine runs it on a
 * new connection, and each row becomes a record element with field aliases and type formatting
 * applied. initialize must run first, since execute reads the definition and context it stores.
 */
package ischool.uds.executor.udt.select;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.udt.condition.DefinitionConditionHandler;
import ischool.uds.executor.udt.select.order.OrderHandler;
import ischool.uds.executor.udt.select.pagination.PaginationHandler;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.services.adapter.PhysicalAdapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * UDT Select 服務。
 * Definition：
 * <pre>
 * &lt;TableName&gt;demo.student&lt;/TableName&gt;
 * &lt;ResponseRecordElement&gt;Student&lt;/ResponseRecordElement&gt;  (選擇性，預設為 TableName)
 * &lt;FieldList&gt;&lt;Field Source="Name" Target="name"/&gt;&lt;/FieldList&gt;  (選擇性，Target 為欄位，Source 為回應元素名稱；預設全部欄位)
 * &lt;Conditions Source="Condition"&gt;...&lt;/Conditions&gt;
 * &lt;Orders Source="Order"&gt;...&lt;/Orders&gt;
 * &lt;Pagination Allow="true" MaxPageSize="100"/&gt;
 * </pre>
 */
public class SelectUDTExecuter implements IExecutor {

	private Element _definition;
	private IServiceContext _context;

	@Override
	public void initialize(String serviceName, Element definition, IServiceContext context) {
		_definition = definition;
		_context = context;
	}

	@Override
	public void execute() {
		if (!XmlUtil.hasElement(_definition, "TableName"))
			throw new UDSException("Definition 描述錯誤, 缺少必要節點 TableName");

		String tableName = XmlUtil.getElementText(_definition, "TableName");
		String recordName = XmlUtil.getElementText(_definition, "ResponseRecordElement");
		// An empty record name falls back to the table name, e.g. demo.student.
		if (recordName.isEmpty())
			recordName = tableName;

		Element request = _context.getDSRequest().getContent();

		// 組成 UDT Select 的 Request。
		Element selectRequest = XmlUtil.createElement("Request");
		selectRequest.setAttribute("TableName", tableName);

		// 欄位：Target 為資料表欄位，Source 為回應的元素名稱。
		HashMap<String, String> aliases = new HashMap<String, String>();
		Element fieldRoot = XmlUtil.addElement(selectRequest, "Field");
		List<Element> fieldElements = XmlUtil.selectElements(XmlUtil.selectElement(_definition, "FieldList"), "Field");
		for (Element fieldElement : fieldElements) {
			String target = fieldElement.getAttribute("Target");
			String source = fieldElement.getAttribute("Source");
			if (target.isEmpty())
				throw new UDSException("Definition 描述錯誤, FieldList/Field 缺少 Target 屬性");
			// Source defaults to Target, so the column keeps its own name in the response.
			if (source.isEmpty())
				source = target;
			// Each Target becomes an empty child of Field, named after the column.
			XmlUtil.addElement(fieldRoot, target);
			aliases.put(target.toLowerCase(), source);
		}
		// With no FieldList entries an All child is added, which selects every column.
		if (fieldElements.isEmpty())
			XmlUtil.addElement(fieldRoot, "All");

		// 條件
		DefinitionConditionHandler conditionHandler = new DefinitionConditionHandler(_context, _definition);
		XmlUtil.appendElement(selectRequest, conditionHandler.generateConditoinFields(request));

		// 排序
		Element order = new OrderHandler(_definition).generateOrderFields(request);
		// Order is added only when it has child elements; a null or empty result leaves the query
		// unsorted.
		if (order != null && XmlUtil.selectElements(order).size() > 0)
			XmlUtil.appendElement(selectRequest, order);

		// 分頁
		Element pagination = new PaginationHandler(_definition).generatePagination(request);
		if (pagination != null)
			XmlUtil.appendElement(selectRequest, pagination);

		Element rsp = XmlUtil.createElement("Response");
		// Opens a new connection on each call; finally closes it on success and failure alike.
		Connection connection = _context.newDefaultConnection();
		try {
			IDMLEngine dml = UDTFactory.createDML(connection);
			PhysicalAdapter adapter = new PhysicalAdapter(connection);
			String sql = adapter.convertSelect(selectRequest);

			ResultSet rs = dml.select(sql);
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Element record = XmlUtil.addElement(rsp, recordName);
				// JDBC column indexes start at 1.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String column = md.getColumnName(i);
					// Example: Field Source="Name" Target="name" and column "NAME" lowercase to
					// "name", so the element is Name; unmapped columns keep their column name.
					String name = aliases.containsKey(column.toLowerCase()) ? aliases.get(column.toLowerCase()) : column;
					String value = rs.getString(i);
					// SQL NULL becomes an empty element, so null and an empty string look the same
					// in the response.
					value = (value == null) ? "" : value;

					// 與 DML select 相同的型態處理
					String typeName = md.getColumnTypeName(i);
					if (typeName.equalsIgnoreCase("bool")) {
						// The non-empty guard keeps NULL booleans empty instead of false;
						// otherwise getBoolean re-reads the value as true or false.
						if (!value.isEmpty())
							value = rs.getBoolean(i) ? "true" : "false";
					} else if (typeName.equalsIgnoreCase("timestamp")) {
						// Timestamps are parsed by Converter and rewritten as yyyy/MM/dd HH:mm:ss.
						Date date = Converter.toDate(value);
						value = Converter.toDateString(date, "yyyy/MM/dd HH:mm:ss", "");
					}

					XmlUtil.addElement(record, name, value);
				}
			}
			rs.close();
		} catch (Exception ex) {
			// Any failure, including SQL conversion, is wrapped in UDSException, and the partly
			// built response is discarded.
			throw new UDSException("執行UDT select 時發生執行錯誤", ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		// The response is set only after all rows have been read.
		_context.getDSResponse().setContent(rsp);
	}
}
