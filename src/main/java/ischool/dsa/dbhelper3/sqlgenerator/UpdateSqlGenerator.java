package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.rule.condition.ConditionHandler;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.handler.UpdateFieldHandler;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class UpdateSqlGenerator implements ISqlGenerator
{
	private DBHelperContext _context;
	
	public UpdateSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}

	public List<String> generateSQL(Element request) 
	{
		List<String> list = new ArrayList<String>();
		
		RuleHelper rule = _context.getRule();
		
		XmlElement reqElements = new XmlElement(request);
		String reqRecElement = rule.getRequestRecordElement();
		
		List<XmlElement> reqs =  reqElements.selectXmlElements(reqRecElement);
		
		
		for(XmlElement reqElement : reqs)			
		{
			list.add(getSQL(rule ,  reqElement ) );
		}
		
		return list;
	}

	private String getSQL(RuleHelper rule , XmlElement reqElement )
	{
		String sql = rule.getSQLTemplate();
		
		for( FieldList fieldList : _context.getRule().getFieldLists() )
		{
			UpdateFieldHandler handler = new UpdateFieldHandler(_context , fieldList);
			String outputResult = handler.outputResult( reqElement.getRawElement() );
			sql = SqlHelper.replaceParameter(sql, fieldList.getName() , outputResult );
		}
		
		for(ConditionList conditionList : rule.getConditionLists() )
		{
			ConditionHandler handler = new ConditionHandler(conditionList);
			sql = SqlHelper.replaceParameter(sql, conditionList.getName() , handler.outputResult( _context , reqElement.getRawElement() ) );
		}
		
		sql = _context.parseVariables(sql);
		sql = _context.parseUDT(sql);
		
		sql = SqlHelper.dealWithEnd(sql);
		
		return sql;
	}
}
