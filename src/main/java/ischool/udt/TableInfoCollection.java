/*
 * Wraps a list of table definitions for iteration and for lookup by stored name without regard to
 * case.
 */
package ischool.udt;

import java.util.Iterator;
import java.util.List;

public class TableInfoCollection implements Iterable<TableInformation> {
	/**
	 * Held as given, without a copy, so later changes to the caller's list show through.
	 */
	private List<TableInformation> _tables;

	public TableInfoCollection(List<TableInformation> tables) {
		_tables = tables;
	}

	/**
	 * 依實際名稱（不分大小寫）取得 Table，找不到時回傳 null。
	 */
	public TableInformation getTable(String tableName) {
		if (tableName == null)
			return null;
		tableName = tableName.trim();
		for (TableInformation table : _tables) {
			// Compares against getRealName, so a recycled table is found only with its "_!_"
			// prefix; the first match wins.
			if (table.getRealName().equalsIgnoreCase(tableName))
				return table;
		}
		return null;
	}

	@Override
	public Iterator<TableInformation> iterator() {
		return _tables.iterator();
	}
}
