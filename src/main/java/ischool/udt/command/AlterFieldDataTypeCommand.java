/*
 * Changes a column's data type. It looks up the field id, table id and stored UDT type, and
 * returns early when the type is unchanged. Otherwise it alters the physical column with a cast
 * and writes the new UDT type name to _udt_field. getExecutionSQL returns an empty string, so
 * error messages carry no statement text.
 */
package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;
import ischool.udt.types.DataType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AlterFieldDataTypeCommand implements ICommand {
	private String _tableName;
	private DataType _datatype;
	private String _fieldName;
	
	
	/**
	 * 調整欄位資料型態。
	 * @param tableName {@java.lang.String} 資料表名稱
	 * @param fieldName {@java.lang.String} 欄位名稱
	 * @param datatype 欄位資料型式
	 */
	public AlterFieldDataTypeCommand(final String tableName,final String fieldName,final DataType datatype) {
		_tableName=tableName;
		_datatype=datatype;		
		_fieldName=fieldName;
	}
	

	@Override
	public void execute(final Connection connection) throws SQLException {
		int fieldid=-1;
		int tableid=-1;
		// Replaced when the row is found; when no row is found, the method throws before using
		// this value.
		DataType oriDataType=DataType.STRING;
		String sql="select _udt_field.id as fieldid,data_type,_udt_table.id as tableid from _udt_field inner join _udt_table on _udt_table.id=_udt_field.ref_table_id where _udt_table.name=? and _udt_field.name=?";;
		PreparedStatement ps=connection.prepareStatement(sql);
		
		ps.setString(1,_tableName);
		ps.setString(2,_fieldName);
		ResultSet rs=ps.executeQuery();
		if(rs.next())
		{
			fieldid=rs.getInt("fieldid");
			tableid=rs.getInt("tableid");
			oriDataType=DataType.valueOfUDT(rs.getString("data_type"));
		}
		rs.close();
		ps.close();
		
		if(fieldid==-1)
		{
			throw new UDTException("Field Not Exists.");
		}
		
		// When the type already matches, neither the DDL nor the catalog write happens.
		if(this._datatype.equals(oriDataType))return;
		
		TableEntity table=new TableEntity(tableid,_tableName);
		// The USING cast converts existing values in place. If any value cannot be cast, the
		// statement fails, and under CommandExecutor the whole batch rolls back.
		sql="ALTER TABLE \""+table.getPhysicalName()+"\" ALTER COLUMN \""+_fieldName+"\" TYPE "+_datatype.toDBType()+" USING \""+_fieldName+"\"::"+_datatype.toDBType();
		Statement st=connection.createStatement();
		st.executeUpdate(sql);
		st.close();
		
		sql="update _udt_field set data_type=? where id=?";
		ps=connection.prepareStatement(sql);
		ps.setString(1, this._datatype.toUDTType());
		ps.setInt(2, fieldid);
		ps.executeUpdate();
		ps.close();
	}

	public String getExecutionSQL() {
		return "";
	}
}
