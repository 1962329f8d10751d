package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class RenamePackage extends DocumentService {
	public void execute() {
		Element req = this.request.getContent();

		String packageName = XmlUtil.getElementText(req, "PackageName");		
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String newName = XmlUtil.getElementText(req, "NewPackageName");

		// 驗證 Request 是否有包含足夠的資訊
		if (packageName.isEmpty())
			throw new DSAServiceException(this, "001", "Request 文件中缺少 PackageName");
		if (contractName.isEmpty())
			contractName = "legacy";
		if (newName.isEmpty())
			throw new DSAServiceException(this, "001", "Request 文件中缺少 NewPackageName");

		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");

		try {
			UDSEngine uds = new UDSEngine(connection);
			uds.renamePackage(contractName, packageName, newName);
		} catch (UDSException ex) {
			throw new DSAServiceException(this, "003", ex.getMessage(), ex);
		} finally {
			// 關閉連線
			ConnectionUtil.closeConnection(connection);
		}

		// 回應訊息
		String rsp = "<Response><Succeed/></Response>";
		this.response.setContent(XmlHelper.parseXml(rsp));
	}
}
