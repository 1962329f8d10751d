/*
 * Turns a column's btree index on or off. It reads the current indexed flag and index name from
 * _udt_field and does nothing when the requested state already holds. Otherwise it drops the
 * stored index or creates a new one, then updates the catalog flag and name. getExecutionSQL
 * returns an empty string.
 */
package ischool.udt.command;

import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AlterFieldIndexedCommand implements ICommand {
	private String _tableName;
	private String _fieldName;
	private boolean _indexed;
	
	/**
	 * 調整欄位是否該建立索引。
	 */
	public AlterFieldIndexedCommand(String tableName, String fieldName,boolean indexed)
	{
		_tableName=tableName;
		_fieldName=fieldName;
		_indexed=indexed;
	}
	
	@Override
	public void execute(Connection connection) throws SQLException {
		int fieldid=-1;
		int tableid=-1;
		boolean oriIndex = false;
		// Used only when oriIndex is true, as the name given to DROP INDEX.
		String oriIndexName="";
		String sql="select _udt_field.id as fieldid,indexed,index_name,_udt_table.id as tableid from _udt_field inner join _udt_table on _udt_table.id=_udt_field.ref_table_id where _udt_table.name=? and _udt_field.name=?";;
		PreparedStatement ps=connection.prepareStatement(sql);
		
		ps.setString(1,_tableName);
		ps.setString(2,_fieldName);
		ResultSet rs=ps.executeQuery();
		if(rs.next())
		{
			fieldid=rs.getInt("fieldid");
			tableid=rs.getInt("tableid");
			oriIndex=rs.getBoolean("indexed");
			oriIndexName=rs.getString("index_name");
		}
		rs.close();
		ps.close();
		
		if(fieldid==-1)
		{
			throw new UDTException("Field Not Exists.");
		}
		
		if(_indexed==oriIndex)return;
		
		TableEntity table=new TableEntity(tableid,_tableName);
		
		// Computed even when dropping, but stored only when _indexed is true. For example, table 3
		// and field 15 give "index_udt_$_3_15", the same pattern AddFieldCommand uses.
		String index_name=getUDTIndexName(tableid,fieldid);
		
		//有需要刪除index
		if(oriIndex)
		{
			// Drops the index by its recorded name rather than the computed one.
			sql="DROP INDEX "+oriIndexName+";";
			Statement st=connection.createStatement();
			st.executeUpdate(sql);
			st.close();
		}
		else //需要建立index
		{
			sql="CREATE INDEX "+index_name+" ON \""+table.getPhysicalName()+"\" USING btree ("+_fieldName+");";
			Statement st=connection.createStatement();
			st.executeUpdate(sql);
			st.close();
		}
		
		sql="update _udt_field set indexed=?,index_name=? where id=?";
		ps=connection.prepareStatement(sql);
		ps.setBoolean(1, _indexed);
		if(_indexed)
		{
			ps.setString(2, index_name);
		}
		else
		{
			// Disabling clears index_name to NULL alongside the flag.
			ps.setNull(2, java.sql.Types.VARCHAR);
		}
		ps.setInt(3, fieldid);
		ps.executeUpdate();
		ps.close();
	}
	
	/**
	 * Same naming as AddFieldCommand: "_$_" plus the table id.
	 */
	public String getTablePhysicalName(int tableid)
	{
		return "_$_"+tableid;
	}
	
	private String getUDTIndexName(int tableid,int fieldID)
	{
		String tablePhyName=getTablePhysicalName(tableid);
		return "index_udt"+tablePhyName+"_"+fieldID;
	}

	public String getExecutionSQL() {
		return "";
	}
}
