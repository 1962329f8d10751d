package ischool.dsa.dbhelper3.rule.pagination;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class PostgresPagination implements IPagination
{
	private boolean _isAllowed;
	private int _maxPageSize;
	
	public PostgresPagination(Element paginateRule)
	{
		if( paginateRule == null )
		{
			_isAllowed = true;
			_maxPageSize = 100;
		}
		else
		{
			_isAllowed = Converter.toBoolean(paginateRule.getAttribute("Allow") , true );
			_maxPageSize = Integer.MAX_VALUE;
			String maxPageSize = paginateRule.getAttribute("MaxPageSize");
			try
			{
				if( paginateRule.hasAttribute("MaxPageSize") )
					_maxPageSize = Integer.parseInt( maxPageSize );
			}
			catch(Exception e)
			{
				DBHelperError.SERVICE_DEFINITION_ERROR.throwException(this, "MaxPageSize value must be integer : " + maxPageSize );
			}
		}
	}
	
	
	
	public int getMaxPageSize() 
	{
		return _maxPageSize;
	}



	public String parsePaginatedSQL(String unpaginatedSQL, Element paginateRequest)
	{
		StringBuffer sql = new StringBuffer(unpaginatedSQL);
		
		if( XmlUtil.hasElement(paginateRequest, "StartPage") && XmlUtil.hasElement(paginateRequest, "PageSize"))
		{
			int pagesize = 0;
			
			String ps = XmlUtil.getElementText(paginateRequest, "PageSize");
			try
			{
				pagesize = Integer.parseInt(ps);
			}
			catch(Exception e)
			{
				DBHelperError.REQUEST_PAGINATION_ERROR.throwException(this, "PageSize is not integer value : " + ps);
			}
			
			if( pagesize > _maxPageSize )
				DBHelperError.REQUEST_PAGINATION_ERROR.throwException(this, "PageSize is too big. The max value is : " + _maxPageSize );
			
			int offset = (Integer.parseInt(XmlUtil.getElementText(paginateRequest, "StartPage")) - 1) * pagesize;
			
			sql.append(" limit " + pagesize + " offset " + offset );
		}
		
		return sql.toString();
	}



	public boolean isAllowed() 
	{
		return _isAllowed;
	}

}
