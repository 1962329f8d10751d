/*
 * Adds one user-defined field to a logical table. It looks up the table's id in _udt_table,
 * records the field's metadata in _udt_field, and, for indexed fields, names the index from the
 * new field row's id. It then builds one ALTER TABLE statement, plus CREATE INDEX when indexed,
 * against the physical table named from that id. The field name is validated in the constructor,
 * before any SQL runs. _sql always holds the last statement built, which getExecutionSQL exposes
 * for error messages.
 */
package ischool.udt.command;

import ischool.udt.FieldInformation;
import ischool.udt.exception.UDTException;
import ischool.udt.physical.UDTHelper;
import ischool.udt.util.Utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InvalidNameException;

public class AddFieldCommand implements ICommand {
	private FieldInformation _field;
	private String _tableName;
	private String _sql;
	
	public AddFieldCommand(final String tableName,final FieldInformation field) throws InvalidNameException
	{
		this._field=field;
		// The table name is trimmed and lowercased before it is used in the _udt_table lookup in
		// execute.
		this._tableName=tableName.trim().toLowerCase();
	
		UDTHelper.validName(field.getName());
	}
	
	/**
	 * 新增欄位，
	 * 流程為 1.在_udt_field table作異動行為。 2. 在TABLE上作欄位異動行為。
	 */
	@Override
	public void execute(final Connection connection) throws SQLException {
		//不要把預設欄位新增到資料庫
		if (_field.getName().equalsIgnoreCase("uid")) {
			// The match ignores case, so "UID" or "Last_Update" also return here without running
			// any SQL.
			return;
		}
		//不要把預設欄位新增到資料庫
		if (_field.getName().equalsIgnoreCase("last_update")) {
			return;
		}
		// The -1 sentinel survives only when no _udt_table row matches, which triggers the
		// exception below.
		int tableid=-1;
		ResultSet rs=null;
		PreparedStatement ps;
		
		_sql="select id from _udt_table where name=?";
		ps=connection.prepareStatement(_sql);
		ps.setString(1, this._tableName);
		rs=ps.executeQuery();
		if(rs.next())
		{
			tableid=rs.getInt("id");
		}
		rs.close();
		ps.close();
		
		//無效資料表名稱，丟出錯誤。
		if(tableid==-1)throw new UDTException("Table doesn't exist : "+this._tableName);
		
		// index_name is stored as NULL at first because the index name is built from the id of the
		// row this insert creates. It is filled in by the update below.
		_sql="insert into _udt_field (name,data_type,indexed,index_name,ref_table_id,allow_null,default_value) values(?,?,?,?,?,?,?);";
		
		ps=connection.prepareStatement(_sql);
		ps.setString(1, this._field.getName());
		ps.setString(2, this._field.getDataType().toUDTType());
		ps.setBoolean(3, this._field.isIndexed());
		ps.setNull(4, java.sql.Types.VARCHAR);
		ps.setInt(5, tableid);
		ps.setBoolean(6, this._field.isAllowNull());
		ps.setString(7, this._field.getDefaultValue());
		ps.executeUpdate();
		ps.close();
		
		String index_name="";
		//處理Index名稱。
		if(this._field.isIndexed())
		{
			int fieldid=-1;
			_sql="select id from _udt_field where name=? and ref_table_id=?";
			ps=connection.prepareStatement(_sql);
			ps.setString(1, this._field.getName());
			ps.setInt(2, tableid);
			rs=ps.executeQuery();
			
			if(rs.next())
			{
				fieldid=rs.getInt("id");
			}
			rs.close();
			ps.close();
			
			// For example, table id 7 and field id 42 give the index name index_udt_$_7_42.
			index_name=getUDTIndexName(tableid,fieldid);

			_sql="update _udt_field set index_name=? where id=?";
			ps=connection.prepareStatement(_sql);
			ps.setString(1, index_name);
			ps.setInt(2, fieldid);
			ps.executeUpdate();
			ps.close();
		}
		
		// When run through CommandExecutor, this DDL shares a transaction with the metadata rows
		// written above, so a failure here rolls them back too.
		_sql="ALTER TABLE \""+getTablePhysicalName(tableid)+"\" ADD COLUMN \""+ _field.getName()+"\" "+_field.getDataType().toDBType();
		
		if(!this._field.isAllowNull())
		{
			_sql+=" NOT NULL ";
		}
		
		if(this._field.hasDefaultValue())
		{
			// The default value is checked only after the _udt_field rows are written, so undoing
			// them depends on the caller rolling back.
			if(!Utility.isSQLDefaultValue(_field.getDefaultValue()))
			{
				throw new UDTException("Invalid Default Value : " + _field.getDefaultValue());
			}
			_sql+=" DEFAULT "+_field.getDefaultValue();
		}
		// Both statements are joined with ";\n" and sent in a single executeUpdate call.
		_sql+=";\n";
		
		if(this._field.isIndexed())
		{
			_sql+="CREATE INDEX "+index_name+" ON "+getTablePhysicalName(tableid)+" USING btree ("+this._field.getName()+");";
		}		
		
		Statement st=connection.createStatement();
		st.executeUpdate(_sql);
		st.close();
	}
	
	/**
	 * The physical name comes only from the table id, so id 7 maps to _$_7.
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
	
	/**
	 * This stays null if execute never ran, or if it returned early for uid or last_update.
	 */
	@Override
	public String getExecutionSQL() {
		return _sql;
	}

}
