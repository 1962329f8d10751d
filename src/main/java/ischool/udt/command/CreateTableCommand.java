/*
 * Creates a user-defined table. It registers the lowercased name in _udt_table and reads back the
 * generated id. It then creates the physical table named from that id, with uid and last_update
 * columns, an owner and grants, a row trigger, and a hash index on uid. Later commands such as
 * AddFieldCommand find the table through this catalog row.
 */
package ischool.udt.command;

import ischool.udt.physical.UDTHelper;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InvalidNameException;

public class CreateTableCommand implements ICommand {
	private String _tableName;
	private String _owner;
	private String _sharer;
	
	/**
	 * 建立資料表物件。
	 * @param tableName {@java.lang.String} 資料表名稱
	 * @param owner {@java.lang.String} 資料表所屬者
	 * @param sharer {@java.lang.String} 資料表分享者
	 * @throws InvalidNameException
	 */
	public CreateTableCommand(final String tableName,final String owner,final String sharer) throws InvalidNameException
	{
		this._tableName=tableName.trim().toLowerCase();
		this._owner=owner;
		this._sharer=sharer;
		
		// Validates the original argument rather than the trimmed, lowercased copy stored above.
		UDTHelper.validName(tableName);
	}
	
	/**
	 * 資料表物件建立，
	 * 流程為 1.在_udt_table table作異動行為。 2. 建立資料表物件。
	 */
	public void execute(final Connection connection) throws SQLException {
		int newID=-1;
		ResultSet rs=null;		
		StringBuilder sb=new StringBuilder("create table \"");
		PreparedStatement ps;
		
		String sql="insert into _udt_table (name) values (?);";
		ps=connection.prepareStatement(sql);
		ps.setString(1, this._tableName);
		ps.executeUpdate();
		ps.close();
		
		sql="select id from _udt_table where name=?";
		ps=connection.prepareStatement(sql);
		ps.setString(1, this._tableName);
		rs=ps.executeQuery();
		// If no row comes back, newID stays -1 and the physical name is built from it.
		if(rs.next())
		{
			newID=rs.getInt("id");
		}
		ps.close();
		
		TableEntity table=new TableEntity(newID,this._tableName);
		// From here on, _tableName holds the physical name rather than the catalog name.
		this._tableName=table.getPhysicalName();
		
		// Every table created here takes uid defaults from the same data_id_seq sequence.
		sb.append(_tableName).append("\"(uid bigint NOT NULL DEFAULT nextval('data_id_seq'::regclass), ");
		sb.append("last_update timestamp without time zone DEFAULT now(), ");
		sb.append("CONSTRAINT "+_tableName+"_pkey PRIMARY KEY (uid))");
		sb.append("WITH (OIDS=FALSE);");
		sb.append("ALTER TABLE \""+_tableName+"\" OWNER TO \"");
		sb.append(this._owner).append("\";\n");
		sb.append("GRANT SELECT, UPDATE, INSERT, DELETE ON TABLE \""+_tableName+"\" TO \""+_sharer+"\";");
		
		Statement st=connection.createStatement();
		st.executeUpdate(sb.toString());
		st.close();
		
		// Each row insert, update or delete on the new table then calls udt_data_monitor(), which
		// has to exist in the database already.
		sb=new StringBuilder("CREATE TRIGGER udt_data_monitor AFTER INSERT OR UPDATE OR DELETE ON \"");
		sb.append(this._tableName).append("\" FOR EACH ROW EXECUTE PROCEDURE udt_data_monitor();");
		
		st=connection.createStatement();
		st.executeUpdate(sb.toString());
		st.close();
		
		//建立uid index
		sql="CREATE INDEX idx_"+_tableName+"_uid ON "+_tableName+" USING hash (uid);";
		st=connection.createStatement();
		st.executeUpdate(sql);
		st.close();
	}

	@Override
	public String getExecutionSQL() {
		return "";
	}
}
