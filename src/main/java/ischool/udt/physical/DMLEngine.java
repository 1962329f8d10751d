/*
 * Runs SQL strings against one JDBC connection, after rewriting each through a parser that is
 * built on first use from the rows of _udt_table and then kept for this engine's lifetime. The
 * single and batch insert, update and delete methods, and select, all follow the same path:
 * String.valueOf on the argument, replaceSQL, then execution on a new Statement. Other methods
 * read a database sequence for record ids and the _udt_data_history table for change logs. A
 * SQLException is rethrown as the unchecked UDTException, so callers see no checked exceptions.
 */
package ischool.udt.physical;

import ischool.udt.IDMLEngine;
import ischool.udt.UpdateLog;
import ischool.udt.exception.UDTException;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DMLEngine implements IDMLEngine
{
	private Connection _connection;
	/**
	 * Stays null until getSqlParser first runs; after that the same parser is reused, so it only
	 * knows the tables that were present in _udt_table at that moment.
	 */
	private UDTSqlParser _parser;
	
	public DMLEngine(Connection connection)
	{
		_connection = connection;
	}
	
	@Override
	public int delete(Object arg)
	{
		try
		{
			// String.valueOf turns a null argument into the text "null" rather than failing here.
			String sql = String.valueOf(arg);
			sql = this.replaceSQL(sql);
			Statement st = _connection.createStatement();
			int result = st.executeUpdate(sql);
			st.close();
			
			return result;
		}
		catch (SQLException ex)
		{
			throw this.processException("Delete occured a SQLException.", ex);
		}
	}

	@Override
	public int insert(Object arg)
	{
		String sql = String.valueOf(arg);
		
		try
		{
			// sql is declared before the try so the catch can put it in the message; if replaceSQL
			// succeeded, that is the rewritten text.
			sql = this.replaceSQL(sql);
			Statement st = _connection.createStatement();
			int result = st.executeUpdate(sql);
			st.close();	
			
			return result;
		}
		catch (SQLException ex)
		{
			throw this.processException("Insert occured a SQLException:"+sql, ex);
		}
	}

	@Override
	public ResultSet select(Object arg)
	{
		try
		{
			String sql = String.valueOf(arg);
			sql = this.replaceSQL(sql);
			Statement st = _connection.createStatement();			
			// The Statement is left open because closing it would also close the returned
			// ResultSet; the caller owns both.
			return st.executeQuery(sql);
		}
		catch (SQLException ex)
		{
			throw this.processException("Select occured a SQLException.", ex);
		}
	}

	@Override
	public int update(Object arg)
	{
		try
		{
			String sql = String.valueOf(arg);
			sql = this.replaceSQL(sql);
			Statement st = _connection.createStatement();			
			int result = st.executeUpdate(sql);
			st.close();
			
			return result;
		}
		catch (SQLException ex)
		{
			throw this.processException("Update occured a SQLException.", ex);
		}
	}
	
	private ArrayList<TableEntity> getSortedTableEntities()
	{
		ResultSet rs;
		
		try
		{
			ArrayList<TableEntity> tables = new ArrayList<TableEntity>();
			// Names come back in descending order, so for example "student" is listed before
			// "stu", and the parser receives them in that order.
			String sql = "select id,name from _udt_table order by name desc";
			Statement st = _connection.createStatement();
			rs = st.executeQuery(sql);
			
			while (rs.next())
			{
				int id = rs.getInt("id");
				String name =rs.getString("name");
				TableEntity table = new TableEntity(id, name);
				tables.add(table);
			}
			rs.close();
			st.close();
			
			return tables;
		}
		catch (SQLException ex)
		{
			throw this.processException("Get Table Entities occured SQLException.", ex);
		}
		
	}
	
	@Override
	public String replaceSQL(String sql)
	{
		return this.getSqlParser().parseSQL(sql);		
	}
	
	@Override
	public UDTSqlParser getSqlParser()
	{
		if (_parser == null)
		{
			_parser = new UDTSqlParser(this.getSortedTableEntities());
		}
		
		return _parser;
	}

	@Override
	public int[] batchInsert(Object[] records)
	{
		try
		{
			Statement st = _connection.createStatement();
			
			for(Object arg : records)
			{ 
				String sql = String.valueOf(arg);
				sql = this.replaceSQL(sql);
				// Each record is rewritten on its own before batching; executeBatch returns one
				// count per added statement, in the order they were added.
				st.addBatch(sql); 
			}
			
			int[] result = st.executeBatch();
			st.close();
			
			return result;
		}
		catch (SQLException ex)
		{
			throw this.processException("Batch Insert occured a SQLException.", ex);
		}
	}

	@Override
	public int[] batchDelete(Object[] records)
	{
		try
		{
			Statement st = _connection.createStatement();
			
			for(Object arg : records)
			{ 
				String sql = String.valueOf(arg);
				sql = this.replaceSQL(sql);
				st.addBatch(sql); 
			}
			
			int[] result = st.executeBatch();
			st.close();
			
			return result;
		}
		catch (SQLException ex)
		{
			throw this.processException("Batch Delete occured a SQLException.", ex);
		}
	}

	@Override
	public int[] batchUpdate(Object[] records)
	{
		try
		{
			Statement st = _connection.createStatement();
			
			for(Object arg : records)
			{ 
				String sql = String.valueOf(arg);
				sql = this.replaceSQL(sql);
				st.addBatch(sql); 
			}
			int[] result = st.executeBatch();
			st.close();
			
			return result;
		}
		catch (SQLException ex)
		{
			throw this.processException("Batch Update occured a SQLException.", ex);
		}
	}
	
	@Override
	public int getCurrentUID()
	{
		// Works out as one below the value the sequence will hand out next; if getNextUID found no
		// row it returns -1, and this returns -2.
		return this.getNextUID() - 1;
	}
	
	@Override
	public int getNextUID()
	{
		int nextUID = -1;
		
		try
		{
			// nextval advances the sequence to n, then setval with false resets it so the next
			// nextval returns n again. The query yields n without using it up; for example, with
			// 41 last issued, it returns 42 and the sequence still gives out 42 next.
			String sql = "select setval('data_id_seq',nextval('data_id_seq'), false) as currval;";
			
			Statement st = _connection.createStatement();
			
			ResultSet rs = st.executeQuery(sql);
			
			if (rs.next()) 
			{
			    nextUID = rs.getInt("currval");
			}
			
			rs.close();
			st.close();
			
			return nextUID;
		}
		catch (SQLException ex)
		{
			throw new UDTException("Get Current UID occurs a SQLException.", ex);
		}
	}
	
	@Override
	public List<UpdateLog> getUpdateLogs(String lastSequence)
	{		
		ArrayList<UpdateLog> logs = new ArrayList<UpdateLog>();
		
		// A null or non-numeric lastSequence throws NumberFormatException before any query runs.
		long l = Long.parseLong(lastSequence);
		
		try
		{
			// The history stores the table id as text, so the id is formatted with to_char, which
			// pads a leading space, and trimmed before the comparison; only rows strictly after
			// the given sequence are returned, oldest first.
			String sql = "select udh.*,ut.name from _udt_data_history as udh inner join _udt_table as ut on udh.table_name=trim(to_char(ut.id,'99999999999999999')) where sequence>? order by sequence asc";
			
			PreparedStatement ps = _connection.prepareStatement(sql);
			ps.setLong(1, l);
			
			ResultSet rs = ps.executeQuery();
			
			while (rs.next()) 
			{
				String sequence = rs.getString("sequence");
				String uid = rs.getString("data_id");
				String action = rs.getString("action");
				String logTime = rs.getString("timestamp");
				String tableName = rs.getString("name");
				
				UpdateLog log = new UpdateLog(sequence, tableName, uid, action, logTime);
				
				logs.add(log);
			}
			
			rs.close();
			ps.close();
			
			return logs;
		}
		catch (SQLException ex)
		{
			throw new UDTException("Get Current UID occurs a SQLException.", ex);
		}
	}
	
	@Override
	public String getLastSequence(String tableName)
	{
		boolean emptyTable = false;
		
		// A null or empty name means the maximum is taken over the whole history table.
		if (tableName == null)
		{
			emptyTable = true;
		}
		else if (tableName.isEmpty())
		{
			emptyTable = true;
		}
		
		String seq = "";
		
		try
		{
			if (!emptyTable)
			{
				String sql = "select id from _udt_table where name=?";
				
				PreparedStatement ps = _connection.prepareStatement(sql);
				ps.setString(1, tableName);
				
				ResultSet rs = ps.executeQuery();
				
				if (rs.next()) 
				{
				    // The name is swapped for the table's id; if no table matches, the original
				    // name stays and is compared against table_name as it is.
				    tableName = rs.getString("id");
				}
				
				rs.close();
				ps.close();
			}
			
			String sql = "select max(sequence) as m from _udt_data_history ";
			
			if (!emptyTable)
			{
				sql += " where table_name=?";				
			}
			
			PreparedStatement ps = _connection.prepareStatement(sql);
			
			if (!emptyTable)
			{
				ps.setString(1, tableName);				
			}
			
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) 
			{
				// max always yields one row, so seq becomes null when no history rows match.
				seq = rs.getString("m");
			}
			
			rs.close();
			ps.close();
			
			return seq;
		}
		catch (SQLException ex)
		{
			throw new UDTException("Get Current UID occurs a SQLException.", ex);
		}
	}
	
	// wraps the SQL exception, using the chained next exception as cause when present
	private UDTException processException(String message, SQLException ex)
	{
		// The message keeps the outer exception's text, while the cause becomes the next chained
		// exception when the driver supplies one.
		String sqlEx = ex.getMessage();
		
		if (ex.getNextException() != null)
		{
			ex = ex.getNextException();
		}
		
		return new UDTException(message + "\n" + sqlEx, ex);
	}

	
}
