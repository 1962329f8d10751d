/*
 * Builds a ContractList XML response from the contracts that UDSEngine reads over the default
 * connection, keeping only those whose recycle-bin state matches the request's optional
 * InRecycleBin flag. The connection is opened before the lookup and closed in the finally block,
 * whether the listing succeeds or fails.
 */
package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInfoCollection;
import ischool.uds.ContractInformation;
import ischool.uds.dsa4.UDSEngine;

import java.sql.Connection;

import org.w3c.dom.Element;

public class ListContracts extends DocumentService {
	public void execute() {
		// Stays false when there is no request content, so active contracts are listed by default.
		boolean inRecycleBin = false;
		Element req = this.request.getContent();
		if (req != null) {
			inRecycleBin = Converter.toBoolean(
					XmlUtil.getElementText(req, "InRecycleBin"), false);
		}

		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");

		Element rsp = XmlUtil.createElement("ContractList");
		try {
			UDSEngine uds = new UDSEngine(connection);
			ContractInfoCollection contracts = uds.listContract();

			for (ContractInformation info : contracts.listContract()) {
				// With InRecycleBin true, only recycled contracts pass; with false, only those
				// outside the bin.
				if (info.isInRecycleBin() != inRecycleBin)
					continue;
				Element contractElement = XmlUtil.addElement(rsp, "Contract");
				contractElement.setAttribute("Name", info.getName());
				contractElement.setAttribute("Enabled", String.valueOf(info.isEnabled()));
				Element definition = info.getDefinition();
				// Each contract's definition element is nested under its Contract element.
				XmlUtil.appendElement(contractElement, definition);
			}

			this.response.setContent(rsp);
		} catch (Exception ex) {
			// Any failure in the listing is rethrown as service error 003, after the finally block
			// closes the connection.
			throw new DSAServiceException(this, "003", ex.getMessage(), ex);
		} finally {
			// 關閉連線
			ConnectionUtil.closeConnection(connection);
		}
	}
}
