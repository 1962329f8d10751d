/*
 * Rewrites SQL by plain text replacement of each table's syntax name with its physical name, in
 * list order.
 */
package ischool.udt.physical;

import ischool.udt.physical.table.TableEntity;

import java.util.ArrayList;

public class UDTSqlParser
{

	private ArrayList<TableEntity> _tables;

	public UDTSqlParser(ArrayList<TableEntity> tables)
	{
		_tables = tables;
	}

	public String parseSQL(String sql)
	{
		for (TableEntity table : _tables)
		{
			sql = sql.replace(table.getSyntaxName(), table.getPhysicalName());
		}

		return sql;
	}
}
