package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.rule.condition.ConditionHandler;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.handler.BatchUpdateFieldHandler;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.util.batch.AnalyzedResult;
import ischool.dsa.dbhelper3.util.batch.Analyzer;
import ischool.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class QuickBatchUpdateSqlGenerator implements ISqlGenerator
{
	private DBHelperContext _context;
	
	public QuickBatchUpdateSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}
	
	public List<String> generateSQL( Element request )
	{
		List<String> list = new ArrayList<String>();
	
		RuleHelper rule = _context.getRule();

		XmlElement requestElement = new XmlElement(request);
		
		HashMap<String,AnalyzedResult> fieldAnas = null;
		
		List<XmlElement> reqs =  requestElement.selectXmlElements( rule.getRequestRecordElement() );
		
		for(XmlElement recordElement : reqs )
		{		
			if( fieldAnas == null) // 計算一次就夠!!
			{
				fieldAnas = new HashMap<String,AnalyzedResult>();
			
				for( FieldList fieldList : rule.getFieldLists() )
				{
					AnalyzedResult analyzed = Analyzer.analyze(fieldList, recordElement);
					fieldAnas.put(fieldList.getName(), analyzed );
				}
			}
			
			String sql = rule.getSQLTemplate();
			
			for( FieldList fieldList : _context.getRule().getFieldLists() )
			{
				// 取得每一個欄位的 analyzed result
				AnalyzedResult analyzed = fieldAnas.get(fieldList.getName());
				
				BatchUpdateFieldHandler handler = new BatchUpdateFieldHandler(_context , fieldList);
				sql = SqlHelper.replaceParameter(sql, fieldList.getName() , handler.outputResult( recordElement.getRawElement() , analyzed) );
			}
			
			for(ConditionList conditionList : rule.getConditionLists() )
			{
				ConditionHandler handler = new ConditionHandler(conditionList);
				sql = SqlHelper.replaceParameter(sql, conditionList.getName() , handler.outputResult( _context , recordElement.getRawElement() ) );
			}
			
			sql = _context.parseVariables(sql);
			sql = _context.parseUDT(sql);
			
			sql = SqlHelper.dealWithEnd(sql);
			
			list.add( sql );
		}
		
		
		return list;
	}
}
