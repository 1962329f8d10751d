package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class SetContractDefinition extends DocumentService {

	@Override
	public void execute() {
		Element req = this.request.getContent();

		String contractName = XmlUtil.getElementText(req, "ContractName");
		Element definition = XmlUtil.selectElement(req, "Definition");

		// 驗證 Request 是否有包含足夠的資訊
		if (contractName.isEmpty())
			throw new DSAServiceException(this, "001", "Request 文件中缺少 ContractName");

		if (definition==null)
			throw new DSAServiceException(this, "001", "Request 文件中缺少 Definition");

		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");

		try {
			UDSEngine uds = new UDSEngine(connection);
			uds.setContractDefinition(contractName, definition);
		} catch (UDSException ex) {
			throw new DSAServiceException(this, "003", ex.getMessage(), ex);
		} finally {
			// 關閉連線
			ConnectionUtil.closeConnection(connection);
		}

		// 回應訊息
		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		this.response.setContent(rsp);
	}
}
