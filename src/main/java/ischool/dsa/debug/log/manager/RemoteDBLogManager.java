/*
 * Opens its connection through ConnectionUtil from the given config element and a fixed second
 * argument; everything else comes from AbstractDBLogManager.
 */
package ischool.dsa.debug.log.manager;

import ischool.dsa.utility.ConnectionUtil;

import java.sql.Connection;

import org.w3c.dom.Element;

public class RemoteDBLogManager extends AbstractDBLogManager {

	public RemoteDBLogManager(Element config) {
		Connection connection = ConnectionUtil.createConnection(config, "log.owner@mail.example");
		super.setConnection(connection);
	}
}
