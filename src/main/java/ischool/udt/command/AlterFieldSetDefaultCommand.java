/*
 * Sets a column's default value on a user-defined table. It looks up the field and table ids by
 * name in the _udt_field and _udt_table metadata, and rejects unknown fields and values that
 * Utility.isSQLDefaultValue refuses. It then alters the physical table named by TableEntity and
 * records the value in _udt_field.default_value.
 */
package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;
import ischool.udt.util.Utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AlterFieldSetDefaultCommand implements ICommand {
	private String _tableName;
	private String _fieldName;
	private String _defaultValue;
	
	/**
	 * Holds the last SQL run, which getExecutionSQL returns; it is null before execute.
	 */
	private String _sql;
	
	
	/**
	 * 設定欄位DefaultValue的值。
	 * @param tableName {@java.lang.String} 資料表名稱
	 * @param fieldName {@java.lang.String} 欄位名稱
	 * @param defaultValue {@java.lang.String} 預設值
	 */
	public AlterFieldSetDefaultCommand(final String tableName,final String fieldName,final String defaultValue) {
		_tableName=tableName;
		_fieldName=fieldName;
		_defaultValue=defaultValue;	
	}
	

	@Override
	public void execute(final Connection connection) throws SQLException {
		// -1 means the join returned no row.
		int fieldid=-1;
		int tableid=-1;
		
		_sql="select _udt_field.id as fieldid, _udt_table.id as tableid from _udt_field inner join _udt_table on _udt_table.id=_udt_field.ref_table_id where _udt_table.name=? and _udt_field.name=?";
		PreparedStatement ps=connection.prepareStatement(_sql);
		
		ps.setString(1,_tableName);
		ps.setString(2,_fieldName);
		ResultSet rs=ps.executeQuery();
		if(rs.next())
		{
			fieldid=rs.getInt("fieldid");
			tableid=rs.getInt("tableid");
		}
		rs.close();
		ps.close();
		
		//找不到欄位
		if(fieldid==-1)
		{
			throw new UDTException("Field Not Exists.");
		}
		
		if(!Utility.isSQLDefaultValue(_defaultValue))
		{
			throw new UDTException("Invalid Default Value : " + _defaultValue);
		}
		
		TableEntity table=new TableEntity(tableid,_tableName);
		
		// The default value is inserted as raw SQL text, so a string literal must carry its own
		// quotes.
		_sql="ALTER TABLE \""+table.getPhysicalName()+"\" ALTER COLUMN \""+_fieldName+"\" SET DEFAULT "+_defaultValue+";";
		Statement st=connection.createStatement();
		st.executeUpdate(_sql);
		st.close();
		
		// This runs after the ALTER, so a failed ALTER leaves the metadata unchanged.
		_sql="update _udt_field set default_value=? where id=?";
		ps=connection.prepareStatement(_sql);
		ps.setString(1, _defaultValue);
		ps.setInt(2, fieldid);
		ps.executeUpdate();
		ps.close();		
	}

	public String getExecutionSQL() {
		return _sql;
	}
}
