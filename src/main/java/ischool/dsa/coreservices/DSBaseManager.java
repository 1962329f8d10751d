/*
 * Implements the built-in core requests of a document service: it opens sessions, commits or
 * cancels batched SQL, describes and lists the contract's services, builds passport tokens,
 * converts request XML to JSON and manages session properties. Each public method reads the
 * request content and security token inherited from DocumentService and writes its result into the
 * response. Most methods cast the inherited contract to IContract to reach its session manager or
 * service catalogue. Batch operations run against the _batch_tmp table on the default connection.
 * Session operations act only when the security token's Type attribute is "session".
 */
package ischool.dsa.coreservices;

import ischool.dsa.client.DSApplicant;
import ischool.dsa.client.DSScope;
import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.utility.AESHelper;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.InheritHelper;
import ischool.dsa.utility.PassportHelper;
import ischool.dsa.utility.UserInfoHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Element;

public class DSBaseManager extends DocumentService {
	/**
	 * Connect 方法主要回傳 SessionID，與其相對應的 UserInfo，供 Client 使用。
	 */
	public void connect() {
		log("connect start !!");
		if (!(this.contract instanceof IContract)) {
			throw new DSAServiceException(this, "", "contract 轉型錯誤");
		}

		IContract c = (IContract) this.contract;
		// 設定 Header
		Element header = this.response.getHeader();
		// The caller's user info goes into the response header before any body work, so even a
		// request with no content receives it.
		Element userElement = UserInfoHelper.toElement(this.userInfo);
		XmlUtil.appendElement(header, userElement);

		// With no content there is nothing more to do: no session is created and the body stays
		// empty.
		if(this.request.getContent() == null)return;

		// 設定 Body 回傳內容
		Element body = this.response.getBody();
		if (this.request.getContent().getNodeName().equals("RequestSessionID")) {
			/**
			 * 產生 session id
			 */
			log("request for sessionid !!");
			// 檢驗 IContract 是否支援 Session
			ISessionManager sessionManager = c.getSessionManager();
			if (sessionManager == null) {
				this.log("此 Contract 不支援 Session 功能 : " + c.getName());
				throw new DSAServiceException(this, "001", "此 Contract 不支援 Session 功能 : " + c.getName());

			}
			this.log("SessionManager 型態: " + sessionManager.getClass().getName());

			// 清除過期的 session
			sessionManager.cleanExpiredSession();

			// 產生新 session
			if (this.userInfo == null) {
				this.log("取回 userInfo 為空值");
				throw new DSAServerException(DSStatus.AccessDeny("Authentication Failure."));
			}
			log("UserInfo : " + XmlHelper.convertToString(UserInfoHelper.toElement(this.userInfo)));

			String sessionId = "";
			try {
				sessionId = sessionManager.addSession(this.userInfo, this.request.getSecurityToken());
			} catch (Exception ex) {
				this.log("取回 sessionID 發生錯誤 :" + ex.getMessage());
				throw new DSAServiceException(this, "", "取回 sessionID 發生錯誤 :" + ex.getMessage(), ex);
			}
			this.log("new sessionid is :" + sessionId);
			// The id is URL-encoded only when the request carries an UrlEncode element, for
			// clients that will put it into a URL.
			if (XmlUtil.hasElement(this.request.getContent(), "UrlEncode")) {
				try {
					sessionId = URLEncoder.encode(sessionId, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					throw new DSAServiceException(this, "001", "不支援的編碼:UTF-8");
				}
			}

			XmlUtil.addElement(body, "SessionID", sessionId);
		}

		this.log("request for userinfo !!");

	}

	/**
	 * Runs the SQL statements stored in _batch_tmp under a BatchID. The rows are first moved to a
	 * derived id so that a second commit of the same id reports Processing instead of running the
	 * statements again.
	 */
	public void commit() {
		// check request
		Element req = this.request.getContent();
		String batchID = XmlUtil.getElementText(req, "BatchID");
		// An empty BatchID ends the call without touching the database or setting any response
		// content.
		if (batchID.equals("")) {
			return;
		}

		Connection connection = this.newDefaultConnection();
		if (connection == null) {
			throw new DSAServiceException("Commit", "", "No Default Connection.");
		}

		try {
			// rename batchId
			// 這個部份要將batch_id用常見的加密法，換成另一組key。
			String modifiedID = batchID;
			try {
				modifiedID = AESHelper.encrypt(batchID, "");
			} catch (Exception ex) {
				// 加密出問題，先用原來的值處理試試看
			}

			boolean found = false;
			boolean processing = false;
			int count = 0;

			// find batch existed
			String sql = "select count(*) as total from _batch_tmp where batch_id=?";
			try {
				// Auto-commit is turned off here, so the rename, the execution of the statements
				// and the delete below all belong to one transaction.
				connection.setAutoCommit(false);

				PreparedStatement ps = connection.prepareStatement(sql);
				ps.setString(1, batchID);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					count = rs.getInt("total");
				}

				rs.close();
				ps.close();

				// No rows are stored under the raw id. If rows exist under the derived id, another
				// commit has already renamed them and is working on the batch.
				if (count == 0) {
					int total = 0;
					ps = connection.prepareStatement(sql);
					ps.setString(1, modifiedID);
					rs = ps.executeQuery();
					if (rs.next()) {
						total = rs.getInt("total");
					}
					rs.close();
					ps.close();

					if (total > 0) {
						processing = true; // 有人正在使用相同的 ID 執行 batch。
					}
				} else {
					found = true;
				}
			} catch (SQLException ex) {
				throw new DSAServiceException(this, "001", "Check batch id occured a SQLException : " + ex.getMessage(),
						ex);
			}

			if (processing) {
				Element e = XmlUtil.createElement("Processing");
				this.response.setContent(e);
				return;
			}

			if (!found) {
				throw new DSAServiceException(this, "002", "Batch id does not  exist.");
			}

			// rename batch id
			try {
				sql = "update _batch_tmp set batch_id=? where batch_id=?";
				PreparedStatement ps = connection.prepareStatement(sql);
				ps.setString(1, modifiedID);
				ps.setString(2, batchID);
				ps.executeUpdate();
			} catch (SQLException ex) {
				throw new DSAServiceException(this, "002", "Rename batch id occured a SQLException.", ex);
			}

			// execute commands
			try {
				// The statements are replayed in ascending sequence order. For example, three
				// stored rows become three batched statements, and the response is
				// <Succeed>3</Succeed>.
				sql = "select * from _batch_tmp where batch_id=? order by sequence asc";
				PreparedStatement ps = connection.prepareStatement(sql);
				ps.setString(1, modifiedID);
				ResultSet rs = ps.executeQuery();

				count = 0;
				Statement st = connection.createStatement();
				while (rs.next()) {
					String sqlStr = rs.getString("sql");
					st.addBatch(sqlStr);
					count++;
				}

				rs.close();
				ps.close();

				st.executeBatch();
				st.close();
			} catch (SQLException ex) {
				throw new DSAServiceException(this, "003", // 003 : 執行存檔時異常
						"Batch execution occured a SQLException.", ex);
			}

			// delete batch
			try {
				sql = "delete from _batch_tmp where batch_id=?";
				PreparedStatement ps = connection.prepareStatement(sql);
				ps.setString(1, modifiedID);
				ps.executeUpdate();
				ps.close();
			} catch (SQLException ex) {
				throw new DSAServiceException(this, "004", // 004 : 清除暫存存檔資料錯誤
						"Batch deleting occured a SQLException.", ex);
			}

			// commit
			ConnectionUtil.commit(connection);

			Element content = XmlUtil.createElement("Succeed");
			content.setTextContent(String.valueOf(count));

			this.response.setContent(content);
		} finally {
			// the context returns or closes the connection after the service
			ConnectionUtil.rollback(connection);
		}

	}

	/**
	 * Deletes a batch's stored statements by its raw BatchID and returns the number of deleted
	 * rows in a Succeed element. Rows that commit has already renamed do not match this id and are
	 * left in place.
	 */
	public void cancelBatch() {
		// check request
		Element req = this.request.getContent();
		String batchID = XmlUtil.getElementText(req, "BatchID");
		if (batchID.equals("")) {
			return;
		}

		Connection connection = this.newDefaultConnection();
		if (connection == null) {
			throw new DSAServiceException("CancelBatch", "", "No Default Connection.");
		}

		String sql = "delete from _batch_tmp where batch_id=?";
		int count = 0;
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, batchID);
			count = ps.executeUpdate();
			ps.close();
		} catch (SQLException ex) {
			throw new DSAServiceException("CancelBatch", "", "Cancel Batch occured a SQLException.", ex);
		}

		Element content = XmlUtil.createElement("Succeed");
		content.setTextContent(String.valueOf(count));

		this.response.setContent(content);
	}

	public void getServiceDefinition() {
		// check request
		Element req = this.request.getContent();
		if (req == null) {
			throw new DSAServiceException("GetServiceDefinition", "001", "Request Content can not be null.");
		}

		String serviceName = XmlUtil.getElementText(req, "ServiceName");
		if (serviceName.isEmpty()) {
			throw new DSAServiceException("GetServiceDefinition", "001", "ServiceName can not be empty.");
		}

		IContract contract = (IContract) this.contract;
		IService service = contract.getService(serviceName);
		if (service == null) {
			throw new DSAServiceException("GetServiceDefinition", "002",
					"Service Doesn't exist : " + serviceName);
		}

		// The result has the shape Response/Service[@Name]/Property[@Name="Definition"], with the
		// service's definition element inside it.
		Element rsp = XmlUtil.createElement("Response");
		Element serviceElement = XmlUtil.addElement(rsp, "Service");
		serviceElement.setAttribute("Name", serviceName);

		Element propElement = XmlUtil.addElement(serviceElement, "Property");
		propElement.setAttribute("Name", "Definition");

		XmlUtil.appendElement(propElement, service.getDefinition());

		this.response.setContent(rsp);
	}

	public void listServices() {
		IContract contract = (IContract) this.contract;

		Element req = this.request.getContent();
		String packageName = XmlUtil.getElementText(req, "PackageName");
		// An empty PackageName selects ".". An unknown package makes selectPackage return null and
		// produces an empty ListServicesResponse.
		if (packageName.equals("")) {
			packageName = ".";
		}

		Element rsp = XmlUtil.createElement("ListServicesResponse");

		IRecursivePackage rp = contract.listServices();
		rp = rp.selectPackage(packageName);
		if (rp != null) {
			Element e = rp.toXML();
			for (Element sub : XmlUtil.selectElements(e)) {
				XmlUtil.appendElement(rsp, sub);
			}
		}

		// Entries named by InheritHelper for this contract are removed from the list before it is
		// returned.
		InheritHelper.removeDisinherit(contract.getName(), rsp);

		this.response.setContent(rsp);
	}

	/**
	 * Works like listServices but writes each package in the toDsa30Xml form. It returns without
	 * setting any content when the contract has no service tree.
	 */
	public void listService30() {
		// parse request content
		Element req = this.request.getContent();
		String packageName = XmlUtil.getElementText(req, "PackageName");
		if (packageName.equals("")) {
			packageName = ".";
		}

		// list services
		IContract contract = (IContract) this.contract;

		IRecursivePackage rp = contract.listServices();
		if (rp == null) {
			return;
		}
		rp = rp.selectPackage(packageName);

		Element rsp = XmlUtil.createElement("ListServicesResponse");
		if (rp != null) {
			Element e = rp.toDsa30Xml();
			for (Element sub : XmlUtil.selectElements(e)) {
				XmlUtil.appendElement(rsp, sub);
			}
		}

		InheritHelper.removeDisinherit(contract.getName(), rsp);

		this.response.setContent(rsp);
	}

	public void getPassportToken() {

		IContract contract = (IContract) this.contract;

		ArrayList<DSScope> authedUnits = new ArrayList<>();
		Element req = this.request.getContent();
		// The version falls back to "1.0" only when the request has no content. When content
		// exists, the Version element's text is used, even if it is empty.
		String version = "1.0";

		DSApplicant applicant = DSApplicant.empty();

		if (req != null) {
			// request content exist.
			version = XmlUtil.getElementText(req, "Version");

			// 處理 Authorized
			Element authorized = XmlUtil.selectElement(req, "Authorized");
			for (Element e : XmlUtil.selectElements(authorized, "Scope")) {
				DSScope unit = DSScope.load(e);
				// Scope elements that load as empty are skipped, so they are never authorised in
				// the passport.
				if (unit.isEmpty()) {
					continue;
				}
				authedUnits.add(unit);
			}

			// 處理 Applicant
			Element applicantElement = XmlUtil.selectElement(req, "Applicant");
			applicant = DSApplicant.load(applicantElement);
		}

		// Build Passport Element
		Element passport = PassportHelper.createPassportElement(contract, this.userInfo, this.clientInfo, version, applicant,
				authedUnits);

		this.response.setContent(passport);

	}

	public void translateToJSON() {
		Element bodyElement = this.request.getContent();

		// A request with no content converts the literal text "empty" instead of XML.
		String bodyString = "empty";
		if (bodyElement != null) {
			bodyString = XmlHelper.convertToString(bodyElement);
		}

		try {
			JSONObject jobj = XML.toJSONObject(bodyString);
			bodyString = jobj.toString();
		} catch (JSONException ex) {
			throw new DSAServerException(DSStatus.ResponseTypeException("JSON parser occured an Exception."), ex);
		}

		// The JSON text goes into a CDATA section of a Response element in the body, so quotes and
		// angle brackets in it are not escaped.
		XmlUtil.addCDATASection(this.response.getBody(), "Response", bodyString);
	}

	public void invalidateSession() {

		if (!(this.contract instanceof IContract)) {
			throw new DSAServiceException(this, "", "contract 轉型錯誤");
		}

		IContract contract = (IContract) this.contract;
		ISessionManager sessionManager = contract.getSessionManager();

		Element rsp = XmlUtil.createElement("Result");

		Element stt = this.request.getSecurityToken();
		// Only session-type tokens can be invalidated. The result is "000" on success and "001"
		// for any other token type.
		if (stt.getAttribute("Type").equalsIgnoreCase("session")) {
			// Delete session from SessionManager
			String sessionid = XmlUtil.getElementText(stt, "SessionID");
			sessionManager.invalidateSession(sessionid);
			rsp.setTextContent("000"); // 000 表示成功
		} else {
			rsp.setTextContent("001"); // 001 表示失敗
		}

		this.response.setContent(rsp);
	}

	public void setSessionProperties() {
		Element req = this.request.getContent();
		Element rsp = XmlUtil.createElement("Result");

		Element stt = this.request.getSecurityToken();
		if (stt.getAttribute("Type").equalsIgnoreCase("session")) {
			ISessionAgent sa = this.getRawContext().getSessionAgent();
			// Each child element of the content becomes a property, named by its tag and valued by
			// its text. The properties are saved once, after the whole loop.
			for (Element e : XmlUtil.selectElements(req)) {
				sa.setProperty(e.getNodeName(), e.getTextContent());
			}
			sa.saveProperties();

			rsp.setTextContent("000"); // 000 表示成功
		} else {
			rsp.setTextContent("001"); // 001 表示失敗
		}
		this.response.setContent(rsp);

	}

	public void removeSessionProperties() {
		Element req = this.request.getContent();
		Element rsp = XmlUtil.createElement("Result");

		Element stt = this.request.getSecurityToken();
		if (stt.getAttribute("Type").equalsIgnoreCase("session")) {
			ISessionAgent sa = this.getRawContext().getSessionAgent();
			// Each child element's tag names a property to remove. Its text is ignored.
			for (Element e : XmlUtil.selectElements(req)) {
				sa.removeProperty(e.getNodeName());
			}
			sa.saveProperties();

			rsp.setTextContent("000"); // 000 表示成功
		} else {
			rsp.setTextContent("001"); // 001 表示失敗
		}

		this.response.setContent(rsp);
	}

	public void getSessionProperties() {
		Element rsp = XmlUtil.createElement("Result");
		Element stt = this.request.getSecurityToken();
		// A token that is not a session token gets an empty Result rather than an error code.
		if (stt.getAttribute("Type").equalsIgnoreCase("session")) {
			// get properties from session agent
			ISessionAgent sa = this.getRawContext().getSessionAgent();
			Properties p = sa.getProperties();

			for (Object keyObj : p.keySet()) {
				String key = (String) keyObj;
				String value = p.getProperty(key);
				// Each property becomes a child element named after its key, so the keys must be
				// valid XML element names.
				XmlUtil.addElement(rsp, key, value);
			}
		}

		response.setContent(rsp);
	}
}
