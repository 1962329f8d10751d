package ischool.dsa.dbhelper3.rule.pagination;

import org.w3c.dom.Element;

public interface IPagination
{
	boolean isAllowed();
	
	int getMaxPageSize();
	
	String parsePaginatedSQL(String unpaginatedSQL , Element paginateRequest);
}
