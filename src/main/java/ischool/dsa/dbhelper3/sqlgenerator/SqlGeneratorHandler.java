package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.sqlgenerator.set.SetSqlGenerator;

import java.util.List;

import org.w3c.dom.Element;

public class SqlGeneratorHandler
{
	private ISqlGenerator _generator;
	private Element _request;
	
	public SqlGeneratorHandler(DBHelperContext context , 
			String action , Element request )
	{
		_request = request;
		
		
		if( action.equalsIgnoreCase("Select"))
		{
			_generator = new SelectSqlGenerator(context);
		}
		else if( action.equalsIgnoreCase("Delete"))
		{
			_generator = new DeleteSqlGenerator(context);
		}
		else if( action.equalsIgnoreCase("Insert"))
		{
			_generator = new InsertSqlGenerator(context);
		}
		else if ( action.equalsIgnoreCase("Update"))
		{
			_generator = new UpdateSqlGenerator(context);
		}
		else if ( action.equalsIgnoreCase("Set"))
		{
			_generator = new SetSqlGenerator(context);
		}
		else if( action.equalsIgnoreCase("BatchInsert"))
		{
			_generator = new QuickBatchInsertSqlGenerator(context);
		}
		else if( action.equalsIgnoreCase("BatchUpdate"))
		{
			_generator = new QuickBatchUpdateSqlGenerator(context);
		}
		else if( action.equalsIgnoreCase("QuickBatchInsert"))
		{
			_generator = new QuickBatchInsertSqlGenerator(context);
		}
		else if( action.equalsIgnoreCase("QuickBatchUpdate"))
		{
			_generator = new QuickBatchUpdateSqlGenerator(context);
		}
		else
		{
			_generator = new SelectSqlGenerator(context);
		}
	}
	
	public List<String> listSQL()
	{
		return _generator.generateSQL(_request);
	}
}
