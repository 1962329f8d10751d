package ischool.udt.command;

import ischool.udt.FieldInformation;
import ischool.udt.UniqueInformation;
import ischool.udt.exception.UDTException;
import ischool.udt.types.DataType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SetUniqueCommand implements ICommand {

	private String _sql;

	private String _tableName;

	private UniqueInformation _uniq;

	public SetUniqueCommand(String tableName, UniqueInformation uniq) {

		_tableName = tableName;
		_uniq = uniq;
	}

	public void execute(Connection connection) throws SQLException {

		StringBuilder sb;
		int tableid = -1;

		_sql = "select id from _udt_table where name=?";
		PreparedStatement ps = connection.prepareStatement(_sql);
		ps.setString(1, _tableName);

		ResultSet rs = ps.executeQuery();
		if (rs.next())
			tableid = rs.getInt("id");

		rs.close();
		ps.close();

		if (tableid == -1)
			throw new UDTException("Table does not exist : " + _tableName);

		sb = new StringBuilder();

		sb.append("ALTER TABLE ");
		sb.append("\"");
		sb.append(this.getTablePhysicalName(tableid));
		sb.append("\"");

		sb.append(" ADD CONSTRAINT ");

		// 瀏覽所有欄位，檢查這些欄位是否都存在。

		List<FieldInformation> fields = new ArrayList<FieldInformation>();

		_sql = "select f.name as fieldname,f.data_type,f.indexed,f.allow_null,f.default_value "
				+ "from _udt_table as t "
				+ "inner join _udt_field as f on t.id=f.ref_table_id "
				+ "where t.name=? order by t.name,f.name";

		ps = connection.prepareStatement(_sql);
		ps.setString(1, _tableName);

		rs = ps.executeQuery();
		while (rs.next()) {
			String fieldName = rs.getString("fieldname");
			String datatype = rs.getString("data_type");
			boolean indexed = rs.getBoolean("indexed");
			DataType type = DataType.valueOfUDT(datatype);
			boolean allowNull = rs.getBoolean("allow_null");
			String defaultValue = rs.getString("default_value");
			FieldInformation field = new FieldInformation(fieldName, type,
					indexed, allowNull, defaultValue);
			fields.add(field);
		}

		rs.close();
		ps.close();

		String fieldNames = "";

		for (String fn : _uniq.getFields()) {
			boolean contains = false;
			for (FieldInformation field : fields) {
				// 找尋欄位名稱
				if (field.getName().equalsIgnoreCase(fn)) {
					contains = true;
					break;
				}
			}

			if (!contains)
				throw new UDTException("Field 『" + fn + "』"
						+ " doesn't exist");

			fn = fn.toLowerCase();

			if (!fieldNames.isEmpty())
				fieldNames += ",";

			fieldNames += "\"" + escapeIdentifier(fn) + "\"";
		}

		if (fieldNames.isEmpty())
			throw new UDTException("fields can not be empty.");

		sb.append("\"");
		sb.append(escapeIdentifier(_uniq.getUniqueName()));
		sb.append("\" UNIQUE(");
		sb.append(fieldNames);
		sb.append(");");

		_sql = sb.toString();

		Statement st = connection.createStatement();
		st.executeUpdate(_sql);
		st.close();
	}

	public String getConstrainName() {
		return _uniq.getUniqueName();
	}

	public String getTablePhysicalName(int tableid) {
		return "_$_" + tableid;
	}

	private static String escapeIdentifier(String name) {
		return name.replace("\"", "\"\"");
	}

	@Override
	public String getExecutionSQL() {
		return _sql;
	}
}
