/*
 * Resolves a DSNS name to its doorway URL by sending one GetDoorwayURL request to the DSNS server.
 * The request goes over a new ContractConnection without connect, so it carries a Public token. An
 * empty answer becomes an ApplicationNotFound error, while transport and status failures come out
 * of sendRequest.
 */
package ischool.dsa.client.accesspoint;

import ischool.dsa.client.ContractConnection;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 透過 DSNS 解析 DSNS 名稱 (應用程式名稱)。
 */
public class AccessPoint {

	public static final String GET_DOORWAY_URL_SERVICE = "DS.NameService.GetDoorwayURL";

	/**
	 * 向 DSNS (server.xml 的 DsnsURL，未設定時為預設值) 查詢名稱的 doorway URL。
	 * 請求內容為 &lt;a&gt;name&lt;/a&gt;，回應為 Body/DoorwayURL。
	 */
	public static String getDoorwayURL(String dsnsName) {
		// A new connection is made for each lookup and nothing is cached, so every call costs one
		// HTTP round trip.
		ContractConnection cc = new ContractConnection(Server.getDsnsURL());

		DSRequest req = new DSRequest();
		Element content = XmlUtil.createElement("a");
		content.setTextContent(dsnsName);
		req.setContent(content);

		DSResponse rsp = cc.sendRequest(GET_DOORWAY_URL_SERVICE, req);
		String url = XmlUtil.getElementText(rsp.getBody(), "DoorwayURL").trim();

		if (url.isEmpty())
			throw new DSAServerException(DSStatus.ApplicationNotFound("DSNS name not found : " + dsnsName));

		return url;
	}
}
