package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.dsa4.UDSEngine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class MigrateService extends DocumentService {
	
	public static final String UDT_1_CONTRACT = "legacy";
	
	@Override
	public void execute() {
		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");
		
		String contractName = UDT_1_CONTRACT;
		UDSEngine uds = new UDSEngine(connection);
		
		try {
			// 開始交易
			connection.setAutoCommit(false);
			
			// 如果指定的合約名稱已存在, 則捨棄該合約,
			// 以便重新進行移轉
			if(uds.getContractInfo(contractName) != null){
				uds.removeContract(contractName);
			}
			
			Element definition = XmlUtil.createElement("Definition");
			uds.createContract(contractName, definition);
			
			//UDT 1.0 所使用的 Package/Service 一律為 停用狀態
			uds.setContractEnabled(contractName, false);
			
			
			final String sql = "SELECT packages.name as pname,services.name as sname, services.definition FROM packages INNER JOIN services ON packages.id=services.package_id ORDER BY packages.id,services.name";
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery(sql);			
			String currentPackageName = "";
			Element currentPackageElement = null;
						
			Element rsp = XmlUtil.createElement("Contract");
			rsp.setAttribute("Name", contractName);
			rsp.setAttribute("Enabled", "true");
			XmlUtil.appendElement(rsp, definition);
			
			while (rs.next()) {
				String packageName = rs.getString("pname");
				
				if(!currentPackageName.equals(packageName)){
					uds.createPackage(contractName, packageName);
					
					currentPackageElement = XmlUtil.addElement(rsp, "Package");
					currentPackageElement.setAttribute("Name", packageName);
					currentPackageName = packageName;
				}
				
				String serviceName = rs.getString("sname");
				String defString = rs.getString("definition");
				Element serviceDefinition = XmlHelper.parseXml(defString);
				
				String type = serviceDefinition.getAttribute("Type");
				if(type.equalsIgnoreCase("udt")){
					if(XmlUtil.hasElement(serviceDefinition, "UDTConfig")){
						XmlUtil.removeElements(serviceDefinition, "UDTConfig");						
					}
				}else if(type.equalsIgnoreCase("dbhelper")){
					if(XmlUtil.hasElement(serviceDefinition, "DBConnection")){
						XmlUtil.removeElements(serviceDefinition, "DBConnection");						
					}					
				}
								
				uds.createService(contractName, packageName, serviceName, serviceDefinition);
				Element serviceElement = XmlUtil.addElement(currentPackageElement, "Service");
				serviceElement.setAttribute("Name", serviceName);
				Element propElement = XmlUtil.addElement(serviceElement, "Property");
				propElement.setAttribute("Name", "Definition");
				XmlUtil.appendElement(propElement, serviceDefinition);				
			}
			rs.close();
			st.close();
			
			// 結束交易
			connection.commit();
			
			// 回應資訊
			this.response.setContent(rsp);
						
		} catch (SQLException ex) {
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException(this, "003", "發生資料庫處理錯誤.", ex);
		} finally {
			// 關閉連線
			ConnectionUtil.closeConnection(connection);
		}
	}
}
