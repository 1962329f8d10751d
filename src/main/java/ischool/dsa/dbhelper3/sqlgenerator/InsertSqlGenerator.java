package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.handler.InsertFieldHandler;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class InsertSqlGenerator implements ISqlGenerator
{
	private DBHelperContext _context;
	
	public InsertSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}

	public List<String> generateSQL(Element request) 
	{
		List<String> list = new ArrayList<String>();
		
		RuleHelper rule = _context.getRule();

		XmlElement reqElements = new XmlElement(request);
		
		List<XmlElement> reqs =  reqElements.selectXmlElements(rule.getRequestRecordElement());
		
		for(XmlElement reqElement : reqs)
		{
			String sql = rule.getSQLTemplate();
			
			for( FieldList fieldList : _context.getRule().getFieldLists() )
			{
				InsertFieldHandler handler = new InsertFieldHandler(_context , fieldList );
				sql = SqlHelper.replaceParameter(sql, fieldList.getName() , handler.outputResult( reqElement.getRawElement() ) );
			}
			sql = _context.parseUDT(sql);
			sql = _context.parseVariables(sql);			
			
			sql = SqlHelper.dealWithEnd( sql );
			
			list.add( sql );
		}
	
		
		return list;
	}
}
