package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.handler.BatchInsertFieldHandler;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.util.batch.AnalyzedResult;
import ischool.dsa.dbhelper3.util.batch.Analyzer;
import ischool.dsa.utility.XmlUtil;
import ischool.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 *  主要的處理思維，由要求的 request records，找出公用的值，
 *  如果全部來源都一樣，就作為變數，節省 SQL 字元
 */
public class QuickBatchInsertSqlGenerator implements ISqlGenerator
{
	private DBHelperContext _context;
	
	public QuickBatchInsertSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}
	
	public List<String> generateSQL(Element request)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		RuleHelper rule = _context.getRule();
		
		if( XmlUtil.hasElement(request, rule.getRequestRecordElement()) == false )
			return list;
		
		XmlElement reqElement = new XmlElement(request);
		FieldList fieldList = rule.getFieldList();
		
		AnalyzedResult analyzed = null;
		
		List<XmlElement> reqs =  reqElement.selectXmlElements( rule.getRequestRecordElement() );
		
		for(XmlElement recordElement : reqs )
		{	
			if( analyzed == null ) // 只以第一筆資料分析一次
				analyzed = Analyzer.analyze(fieldList, recordElement);
			
			String sql = rule.getSQLTemplate();
		
			BatchInsertFieldHandler handler= new BatchInsertFieldHandler(_context , fieldList );
			sql = SqlHelper.replaceParameter(sql, fieldList.getName() , handler.outputResult( recordElement.getRawElement() , analyzed ) );
		
			sql = _context.parseUDT(sql);
			sql = _context.parseVariables(sql);			
			
			sql = SqlHelper.dealWithEnd( sql );
			
			list.add( sql );
		}
	
		
		return list;
	}
}
