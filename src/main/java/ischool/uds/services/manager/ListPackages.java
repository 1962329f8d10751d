package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInformation;
import ischool.uds.PackageInformation;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class ListPackages extends DocumentService {
	public void execute() {
		Element req = this.request.getContent();
		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");
		
		//取得 ContractName
		String contractName = XmlUtil.getElementText(req, "ContractName");
		if(contractName.isEmpty())
			contractName = "legacy";
		
		Element rsp = XmlUtil.createElement("Packages");			
		try {
			UDSEngine uds = new UDSEngine(connection);
			ContractInformation contract = uds.getContractInfo(contractName, true);
			
			if(contract == null){
				throw new DSAServiceException(this, "001", "找不到指定的 Contract : " + contractName);
			}
			
			for(PackageInformation packageInfo:contract.listPackage()){
				Element pElement = XmlUtil.addElement(rsp, "Package");
				pElement.setAttribute("Name", packageInfo.getName());
			}
				
			this.response.setContent(rsp);
		} catch (UDSException ex) {
			throw new DSAServiceException(this, "003", ex.getMessage(), ex);
		} finally {			
			// 關閉連線
			ConnectionUtil.closeConnection(connection);
		}
	}
}
