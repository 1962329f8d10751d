/*
 * Holds fixed names for the physical layer: a definition table, two name prefixes and a database
 * owner.
 */
package ischool.udt.physical;

public class PhysicalInfo
{
	public static final String TABLE_DEFINITION = "_udt_tables";
	public static final String TABLE_SYNTAX_PREFIX = "$";
	public static final String UDT_TABLE_PREFIX = "_$_";

	public static final String DB_OWNER = "postgres";
	
	public PhysicalInfo()
	{
		
	}
}
