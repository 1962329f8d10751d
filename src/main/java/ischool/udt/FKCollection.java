/*
 * Reads every foreign key whose owning table name starts with the literal "_$_" and is visible on
 * the search path, using one PostgreSQL catalog query, and groups the column pairs of each
 * constraint. load runs the query once and fills an insertion-ordered map. getForeignKeys later
 * filters that snapshot for one table and maps physical names back to logical names through a
 * TableInfoCollection. The connection is kept only so it can be handed to each ForeignKeyInfo it
 * builds.
 */
package ischool.udt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 從 PostgreSQL catalog 讀出所有 UDT 實體表（"_$_id"）上的 Foreign Key。
 */
public class FKCollection {
	private Connection _connection;
	/**
	 * Keyed by physical table name, a newline, then constraint name, so constraints with the same
	 * name on different tables stay apart; insertion order follows the query's ORDER BY.
	 */
	private LinkedHashMap<String, Entry> _entries;

	private FKCollection(Connection connection) {
		_connection = connection;
		_entries = new LinkedHashMap<String, Entry>();
	}

	public static FKCollection load(Connection connection) throws SQLException {
		FKCollection collection = new FKCollection(connection);

		// The unnest with ordinality gives one row per column pair, pairing each local column
		// number with its referenced one in declared key order, and ordering by k.ord keeps fields
		// and referenceFields aligned. The LIKE pattern escapes both underscores so they are
		// literal.
		String sql = "select c.conname, cl.relname as table_name, rcl.relname as ref_table_name, "
				+ "a.attname as column_name, ra.attname as ref_column_name "
				+ "from pg_constraint c "
				+ "inner join pg_class cl on cl.oid=c.conrelid "
				+ "inner join pg_class rcl on rcl.oid=c.confrelid "
				+ "cross join lateral unnest(c.conkey, c.confkey) with ordinality as k(attnum, ref_attnum, ord) "
				+ "inner join pg_attribute a on a.attrelid=c.conrelid and a.attnum=k.attnum "
				+ "inner join pg_attribute ra on ra.attrelid=c.confrelid and ra.attnum=k.ref_attnum "
				+ "where c.contype='f' and cl.relname like '\\_$\\_%' and pg_table_is_visible(cl.oid) "
				+ "order by cl.relname, c.conname, k.ord";

		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql);
		while (rs.next()) {
			String table = rs.getString("table_name");
			String name = rs.getString("conname");
			String key = table + "\n" + name;
			// Rows of one constraint arrive together; the first row creates the Entry and later
			// rows only append columns. Example: a two-column key gives two rows and one Entry
			// with two fields.
			Entry entry = collection._entries.get(key);
			if (entry == null) {
				entry = new Entry(name, table, rs.getString("ref_table_name"));
				collection._entries.put(key, entry);
			}
			entry.fields.add(rs.getString("column_name"));
			entry.referenceFields.add(rs.getString("ref_column_name"));
		}
		rs.close();
		st.close();

		return collection;
	}

	/**
	 * 取得指定 Table 上的 Foreign Key，實體表名換回 UDT 名稱（參考的 Table 不是 UDT 時略過）。
	 */
	public List<ForeignKeyInfo> getForeignKeys(TableInfoCollection tables, TableInformation table) {
		ArrayList<ForeignKeyInfo> list = new ArrayList<ForeignKeyInfo>();
		// A null table yields an empty list rather than an exception.
		if (table == null)
			return list;

		for (Entry entry : _entries.values()) {
			// Catalog rows carry physical names, so matching uses the "_$_" + id form, not the
			// logical name.
			if (!entry.table.equals(table.getPhysicalTableName()))
				continue;

			TableInformation reference = null;
			// Linear scan per matching entry; a key whose referenced table is not in the
			// collection is dropped from the result.
			for (TableInformation t : tables) {
				if (t.getPhysicalTableName().equals(entry.referenceTable)) {
					reference = t;
					break;
				}
			}
			if (reference == null)
				continue;

			// Real names are passed, so a recycled table keeps its "_!_" prefix here. The Entry's
			// lists are handed over as they are and ForeignKeyInfo stores them without copying.
			list.add(new ForeignKeyInfo(_connection, entry.name, table.getRealName(), reference.getRealName(),
					entry.fields, entry.referenceFields));
		}
		return list;
	}

	/**
	 * One constraint: its name, owning and referenced physical tables, and parallel column lists
	 * in which fields[i] references referenceFields[i].
	 */
	private static class Entry {
		String name;
		String table;
		String referenceTable;
		List<String> fields = new ArrayList<String>();
		List<String> referenceFields = new ArrayList<String>();

		Entry(String name, String table, String referenceTable) {
			this.name = name;
			this.table = table;
			this.referenceTable = referenceTable;
		}
	}
}
