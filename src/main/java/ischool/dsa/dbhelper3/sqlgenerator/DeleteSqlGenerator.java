package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.rule.condition.ConditionHandler;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DeleteSqlGenerator implements ISqlGenerator
{
	private DBHelperContext _context;
	
	public DeleteSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}
	
	public List<String> generateSQL(Element request)
	{
		List<String> list = new ArrayList<String>();
		RuleHelper rule = _context.getRule();
		
		List<Element> reqElements = XmlUtil.selectElements(request, rule.getRequestRecordElement());
		
		for(Element reqElement : reqElements )
		{
			String sql = rule.getSQLTemplate();
			for(ConditionList conditionList : rule.getConditionLists() )
			{
				ConditionHandler handler = new ConditionHandler(conditionList);
				sql = SqlHelper.replaceParameter(sql, conditionList.getName() , handler.outputResult( _context , reqElement ) );
			}
			
			sql = _context.parseUDT(sql);
			sql = _context.parseVariables(sql);
			
			sql = SqlHelper.dealWithEnd(sql);
			
			list.add( sql );
		}
			
		
		return list;
	}
}
