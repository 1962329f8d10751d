/*
 * Declares the schema operations on UDT tables: adding, removing and altering fields, foreign keys
 * and uniques, creating, dropping, renaming and importing tables, moving them in or out of the
 * recycle state, applying a batch of schema commands, listing tables, and deleting logs. Tables
 * and fields are named by their logical names rather than by physical "_$_" + id names.
 */
package ischool.udt;

import ischool.udt.command.ICommand;
import ischool.udt.types.DataType;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * UDT 結構（DDL）操作介面。
 */
public interface IDDLEngine {
	public void addField(String tableName, String fieldName, DataType type, boolean indexed, boolean allowNull, String defaultValue);

	public void removeField(String tableName, String fieldName);

	public void renameField(String tableName, String oldFieldName, String newFieldName);

	public void alterFieldDataType(String tableName, String fieldName, DataType type);

	public void alterFieldDropDefault(String tableName, String fieldName);

	public void alterFieldSetDefault(String tableName, String fieldName, String defaultValue);

	public void alterFieldAllowNull(String tableName, String fieldName, boolean allowNull);

	public void alterFieldIndexed(String tableName, String fieldName, boolean indexed);

	/**
	 * Takes an already parsed ForeignKeyInfo; its physical table names are resolved only when its
	 * scriptAdd runs, so the referenced table must exist by then.
	 */
	public void addForeignKey(ForeignKeyInfo info);

	public void removeForeignKey(String tableName, String foreignKeyName);

	public void createTable(String tableName);

	public void createTables(Element tableElements);

	public void dropTable(String tableName);

	public void renameTable(String oldTableName, String newTableName);

	public void importTable(Element tableElement);

	public boolean containsTable(String tableName);

	public void setTableRecycle(String tableName, boolean dropping);

	public void updateSchema(List<ICommand> commands);

	public Element getTableInfo(String tableName);

	/**
	 * The returned collection is the kind FKCollection.getForeignKeys searches to map physical
	 * names back to logical ones.
	 */
	public TableInfoCollection listTables();

	public List<String> listTableNames();

	public List<UniqueInformation> listUniques(String tableName);

	/**
	 * Accepts one or more field names through varargs and returns a String.
	 */
	public String setUnique(String tableName, String... fieldName);

	public void removeUnique(String tableName, String uniqName);

	/**
	 * One overload is limited to a single table; the other takes only the cutoff date.
	 */
	public void deleteLog(String tableName, Date before);

	public void deleteLog(Date before);
}
