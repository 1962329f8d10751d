/*
 * Returns a new UDSEngine bound to the given connection on each call.
 */
package ischool.uds;

import ischool.uds.dsa4.UDSEngine;

import java.sql.Connection;

/**
 * 建立 UDS 引擎的工廠。
 */
public class UDSFactory {

	public static IUDSEngine createUDSEngine(Connection connection) {
		return new UDSEngine(connection);
	}
}
