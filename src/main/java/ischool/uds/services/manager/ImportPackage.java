package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInformation;
import ischool.uds.PackageInformation;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ImportPackage extends DocumentService {

	@Override
	public void execute() {
		Element req = this.request.getContent();
		// 檢查輸入必要條件
		if (req == null)
			throw new DSAServiceException(this, "001", "Request 內容不可為 NULL");

		String contractName = req.getAttribute("Contract");
		if (contractName.isEmpty())
			contractName = "legacy";
		String packageName = req.getAttribute("Name");

		if (packageName.isEmpty())
			throw new DSAServiceException(this, "001",
					"Package 缺少必要屬性 : Name");

		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");

		try {
			// 開始交易
			connection.setAutoCommit(false);
		} catch (SQLException ex) {
		}

		UDSEngine uds = new UDSEngine(connection);
		ContractInformation contract = uds.getContractInfo(contractName, true);

		if (contract == null) {
			// 指定的 contract 不存在
			throw new DSAServiceException(this, "002", "指定的 Contract 不存在 : "
					+ contractName);
		}

		for (Element serviceElement : XmlUtil.selectElements(req, "Service")) {
			String serviceName = serviceElement.getAttribute("Name");
			Element serviceDefinition = XmlUtil
					.selectFirstElement(serviceElement);

			if (serviceName.isEmpty())
				throw new DSAServiceException(this, "001",
						"Service 缺少必要屬性 : Name");

			if (!serviceElement.hasAttribute("Enabled"))
				throw new DSAServiceException(this, "001",
						"Service 缺少必要屬性 : Enabled");

			if (serviceDefinition == null)
				throw new DSAServiceException(this, "001", "Service( "
						+ serviceName + " ) 缺少 Definition");
		}

		try {
			PackageInformation packageInfo = contract.getPackage(packageName);

			// 若名稱重複, 先刪除此名稱
			if (packageInfo != null)
				uds.removePackage(contractName, packageName);

			uds.createPackage(contractName, packageName);

			for (Element serviceElement : XmlUtil.selectElements(req, "Service")) {
				String serviceName = serviceElement.getAttribute("Name");
				Element serviceDefinition = XmlUtil
						.selectFirstElement(serviceElement);
				// Missing attribute default turn to true (enabled)
				boolean enabled = Converter.toBoolean(
						serviceElement.getAttribute("Enabled"), true);

				uds.createService(contractName, packageName, serviceName, serviceDefinition);
				uds.setServiceEnabled(contractName, packageName, serviceName, enabled);
			}

			ConnectionUtil.commit(connection);
		} catch (UDSException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException(this, "003", ex.getMessage(), ex);
		} finally {
			ConnectionUtil.closeConnection(connection);
		}

		// 回應訊息
		Element rsp = XmlUtil.createElement("Response");
		XmlUtil.addElement(rsp, "Succeed");
		this.response.setContent(rsp);
	}
}
