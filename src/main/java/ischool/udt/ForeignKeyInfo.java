/*
 * Describes one foreign key by logical table names and parallel column lists, built either from
 * catalog data through FKCollection or by parse from a ForeignKey element. Logical names are
 * resolved to physical "_$_" + id tables only when scriptAdd runs, so building and parsing need no
 * database access. generateName derives a name from the content and is used when no constraint
 * name was given. toXml writes the same shape that parse reads.
 */
package ischool.udt;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * UDT 資料表上的 Foreign Key。XML 格式：
 * 
 * <pre>
 * &lt;ForeignKey [Name="constraint name"] [TableName="table"] ReferenceTable="referenced table"&gt;
 * 	&lt;Field Name="field" Reference="referenced field"/&gt;
 * &lt;/ForeignKey&gt;
 * </pre>
 * 
 * 沒有 TableName 時使用上層 &lt;Table Name&gt; 的名稱。
 */
public class ForeignKeyInfo {
	/**
	 * Kept so that scriptAdd can look up table entities at the moment the script is built.
	 */
	private Connection _connection;
	private String _name;
	private String _tableName;
	private String _referenceTable;
	/**
	 * Same length as _referenceFields; index i of both lists forms one column pair, and toXml
	 * reads them by shared index.
	 */
	private List<String> _fields;
	private List<String> _referenceFields;

	/**
	 * @param name 資料庫中的 constraint 名稱，null 表示使用 generateName()
	 */
	ForeignKeyInfo(Connection connection, String name, String tableName, String referenceTable,
			List<String> fields, List<String> referenceFields) {
		_connection = connection;
		_name = name;
		// Normalized to trimmed lowercase, the same form TableEntity.getTableEntity queries with;
		// a null name throws NullPointerException here.
		_tableName = tableName.trim().toLowerCase();
		_referenceTable = referenceTable.trim().toLowerCase();
		_fields = fields;
		_referenceFields = referenceFields;
	}

	/**
	 * 解析 &lt;ForeignKey&gt;。實體表名在 scriptAdd() 時才查詢，所以參考的 Table 可以稍後才建立。
	 */
	public static ForeignKeyInfo parse(Connection connection, Element fk) {
		if (fk == null)
			throw new UDTException("Missing ForeignKey element.");

		// An explicit TableName wins; otherwise the Name of a parent element named exactly "Table"
		// is used. Any other parent leaves the name empty, which fails just below.
		String tableName = fk.getAttribute("TableName").trim();
		if (tableName.isEmpty() && fk.getParentNode() instanceof Element) {
			Element parent = (Element) fk.getParentNode();
			if (parent.getNodeName().equals("Table"))
				tableName = parent.getAttribute("Name").trim();
		}
		if (tableName.isEmpty())
			throw new UDTException("ForeignKey TableName can not be empty.");

		String referenceTable = fk.getAttribute("ReferenceTable").trim();
		if (referenceTable.isEmpty())
			throw new UDTException("ForeignKey ReferenceTable can not be empty.");

		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<String> referenceFields = new ArrayList<String>();
		// Each Field needs both attributes. Names are lowercased but not checked against either
		// table's fields here.
		for (Element fieldElement : XmlUtil.selectElements(fk, "Field")) {
			String field = fieldElement.getAttribute("Name").trim().toLowerCase();
			String reference = fieldElement.getAttribute("Reference").trim().toLowerCase();
			if (field.isEmpty() || reference.isEmpty())
				throw new UDTException("ForeignKey Field must have Name and Reference.");
			fields.add(field);
			referenceFields.add(reference);
		}
		if (fields.isEmpty())
			throw new UDTException("ForeignKey must have at least one Field.");

		String name = fk.getAttribute("Name").trim();
		// A blank Name becomes null, so getForeignKeyName falls back to generateName.
		return new ForeignKeyInfo(connection, name.isEmpty() ? null : name, tableName, referenceTable, fields,
				referenceFields);
	}

	/**
	 * 依內容產生的名稱：fk_{table}_{fields}_{referenceTable}_{referenceFields}，用來比對兩個 Foreign Key 是否相同。
	 */
	public String generateName() {
		// Example: table "a", fields [x, y], reference "b", referenced fields [id, k] give
		// "fk_a_x_y_b_id_k".
		StringBuilder sb = new StringBuilder("fk_" + _tableName);
		for (String field : _fields)
			sb.append("_").append(field);
		sb.append("_").append(_referenceTable);
		for (String field : _referenceFields)
			sb.append("_").append(field);
		return sb.toString();
	}

	/**
	 * 資料庫中的 constraint 名稱。
	 */
	public String getForeignKeyName() {
		if (_name == null)
			return generateName();
		return _name;
	}

	/**
	 * ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY ... REFERENCES ...
	 */
	public String scriptAdd() {
		// Both lookups query _udt_table on every call, and a missing table throws UDTException
		// before any SQL text is built.
		TableEntity table = TableEntity.getTableEntity(_connection, _tableName);
		if (table == null)
			throw new UDTException("Table 『" + _tableName + "』 doesn't exist");
		TableEntity reference = TableEntity.getTableEntity(_connection, _referenceTable);
		if (reference == null)
			throw new UDTException("Table 『" + _referenceTable + "』 doesn't exist");

		// Example: physical tables _$_5 and _$_7 with name fk_a_x_b_id give ALTER TABLE "_$_5" ADD
		// CONSTRAINT "fk_a_x_b_id" FOREIGN KEY ("x") REFERENCES "_$_7" ("id");
		StringBuilder sb = new StringBuilder("ALTER TABLE \"");
		sb.append(table.getPhysicalName()).append("\" ADD CONSTRAINT \"");
		// Every identifier sits in double quotes with embedded quotes doubled, so PostgreSQL takes
		// names literally and case-sensitively.
		sb.append(quote(getForeignKeyName())).append("\" FOREIGN KEY (");
		sb.append(columns(_fields)).append(") REFERENCES \"");
		sb.append(reference.getPhysicalName()).append("\" (");
		sb.append(columns(_referenceFields)).append(");");
		return sb.toString();
	}

	public Element toXml() {
		Element fk = XmlUtil.createElement("ForeignKey");
		// Name is always written, generated when none was given, so parsing this output back keeps
		// a fixed name.
		fk.setAttribute("Name", getForeignKeyName());
		fk.setAttribute("TableName", _tableName);
		fk.setAttribute("ReferenceTable", _referenceTable);
		for (int i = 0; i < _fields.size(); i++) {
			Element fieldElement = XmlUtil.addElement(fk, "Field");
			fieldElement.setAttribute("Name", _fields.get(i));
			fieldElement.setAttribute("Reference", _referenceFields.get(i));
		}
		return fk;
	}

	/**
	 * Joins quoted names with commas and no spaces; an empty list gives "".
	 */
	private static String columns(List<String> fields) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append("\"").append(quote(field)).append("\"");
		}
		return sb.toString();
	}

	private static String quote(String name) {
		// Doubles each double quote, PostgreSQL's rule for a quote inside a quoted identifier.
		// Example: a"b becomes a""b.
		return name.replace("\"", "\"\"");
	}
}
