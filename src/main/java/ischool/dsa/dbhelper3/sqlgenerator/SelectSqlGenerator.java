package ischool.dsa.dbhelper3.sqlgenerator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.condition.ConditionHandler;
import ischool.dsa.dbhelper3.rule.condition.ConditionList;
import ischool.dsa.dbhelper3.rule.field.FieldList;
import ischool.dsa.dbhelper3.rule.field.handler.SelectFieldHandler;
import ischool.dsa.dbhelper3.rule.order.OrderHandler;
import ischool.dsa.dbhelper3.rule.order.OrderList;
import ischool.dsa.dbhelper3.rule.pagination.IPagination;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SelectSqlGenerator implements ISqlGenerator
{
	private DBHelperContext _context;

	public SelectSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}

	public List<String> generateSQL(Element request)
	{
		List<String> list = new ArrayList<String>();

		String sql = _context.getRule().getSQLTemplate();
		
		for (FieldList fieldList : _context.getRule().getFieldLists())
		{
			SelectFieldHandler handler = new SelectFieldHandler(_context,
					fieldList);
			sql = SqlHelper.replaceParameter(sql, fieldList.getName(),
					handler.outputResult(request));

		}

		for (ConditionList conditionList : _context.getRule().getConditionLists())
		{
			ConditionHandler handler = new ConditionHandler(conditionList);

			sql = SqlHelper.replaceParameter(sql, conditionList.getName(),
					handler.outputResult(_context, request));
		}

		OrderList orders = _context.getRule().getOrders();
		if( orders != null )
		{
			OrderHandler oh = new OrderHandler(orders);
			sql = SqlHelper.replaceParameter(sql, orders.getName(),
					oh.outputResult(request));
		}

		IPagination pagination = _context.getRule().getPagination();
		if ( (pagination != null ) && pagination.isAllowed() ) 
		{
			Element pageRequest = XmlUtil.selectElement(request,
					"Pagination");
			sql = pagination.parsePaginatedSQL(sql, pageRequest);
		}

		sql = _context.parseVariables(sql);

		sql = _context.parseUDT(sql);

		list.add(sql);

		return list;
	}
}
