/*
 * Static entry points that hand out DDL and DML engines over a connection supplied by the caller;
 * each call creates a new engine and none is cached.
 */
package ischool.udt;

import ischool.udt.physical.DDLEngine;
import ischool.udt.physical.DMLEngine;

import java.sql.Connection;

public class UDTFactory {

	public static IDDLEngine createDDL(Connection connection) {
		// The form without owner and sharer passes only the connection.
		return new DDLEngine(connection);
	}

	/**
	 * @param owner 實體表的擁有者（PostgreSQL role）
	 * @param sharer 取得存取權限的 role
	 */
	public static IDDLEngine createDDL(Connection connection, String owner, String sharer) {
		return new DDLEngine(connection, owner, sharer);
	}

	public static IDMLEngine createDML(Connection connection) {
		return new DMLEngine(connection);
	}
}
