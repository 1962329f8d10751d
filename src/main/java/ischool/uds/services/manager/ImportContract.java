package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.IUDSEngine;
import ischool.uds.UDSFactory;
import ischool.uds.exception.UDSException;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ImportContract extends DocumentService {
	
	@Override
	public void execute() {
		Element req = this.request.getContent();
		// 檢查輸入必要條件
		if (req == null)
			throw new DSAServiceException(this, "001", "Request 內容不可為 NULL");
		
		if (!req.getNodeName().equals("Contract"))
			throw new DSAServiceException(this, "001", "Request 根節點必須為 Contract.");
		
		// 取得連線
		Connection connection = this.newDefaultConnection();
		if (connection == null)
			throw new DSAServiceException(this, "002", "Default Connection 無法建立");
		
		try {
			// 開始交易
			connection.setAutoCommit(false);
			
			// 執行所有交易
			IUDSEngine uds = UDSFactory.createUDSEngine(connection);
			uds.setContract(req);
			
			// 結束交易
			connection.commit();
			
		} catch (SQLException ex) {
			// 資料庫發生問題
			ConnectionUtil.rollback(connection);
			throw new DSAServiceException(this, "004", "匯入過程中發生資料庫錯誤", ex);
		} catch (UDSException ex) {
			// UDS 發生問題
			ConnectionUtil.rollback(connection);				
			throw new DSAServiceException(this, "004", "匯入過程中發生錯誤", ex);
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
