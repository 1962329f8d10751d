/*
 * Stores and reads web sessions on a remote server with HTTP GET requests tagged type=session. The
 * constructor keeps the bare URL, so each method opens the query with "?action=". User info and
 * property sets travel as base64 text handled by Converter: getUserInfo and getSessionProperties
 * decode replies, and setSessionProperties encodes before sending. setSession returns the server's
 * reply text. clearExpiredSession and invalidSession ignore the reply.
 */
package ischool.dsa.dma.http;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.dma.session.ISessionAccess;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.HttpGetUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class HttpSessionAccess implements ISessionAccess
{
	public HttpSessionAccess(String url)
	{
		_urlString = url;
	}

	private String _urlString;

	@Override
	public IUserInfo getUserInfo(String serverName, String appName, String contract, String sessionid, int timeout)
	{
		// serialization : base64
		// 取得 User Info
		// [URL]?action=get&type=session&server=xxx&application=xxx&contract=xxx&session=xxx&timeout=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		// The "?" starts the query here because the stored URL has none.
		sb.append("?action=get&type=session&server=").append(serverName);
		sb.append("&application=").append(appName);
		sb.append("&contract=").append(contract);
		sb.append("&session=").append(sessionid);
		sb.append("&timeout=").append(timeout);

		String userInfoString = HttpGetUtil.getString(sb.toString());
		// A null or empty reply means the server has no user info for this session, and null is
		// returned instead of decoding.
		if (userInfoString == null)
			return null;

		if (userInfoString.isEmpty())
			return null;

		// The reply is base64 text that Converter turns back into an IUserInfo object.
		return Converter.fromBase64String(userInfoString, IUserInfo.class);
	}

	@Override
	public String setSession(String serverName, String appName, String contract, String sessionid, int timeout, String userinfo, String value)
	{
		// The String-charset overload of URLEncoder.encode declares UnsupportedEncodingException,
		// so encoding is wrapped and any failure is rethrown with a credential-invalid status.
		try
		{
			userinfo = URLEncoder.encode(userinfo, "UTF-8");
		}
		catch (Exception ex)
		{
			throw new DSAServerException(DSStatus.CredentialInvalid("建立 Session 失敗(HttpMemoryAccess)"), ex);
		}
		// [URL]?action=set&type=session&server=xxx&application=xxx&contract=xxx&session=xxx&timeout=xxx&user=xxx&properties=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("?action=set&type=session&server=").append(serverName);
		sb.append("&application=").append(appName);
		sb.append("&contract=").append(contract);
		sb.append("&session=").append(sessionid);
		sb.append("&timeout=").append(timeout);
		// userinfo was already form-encoded above, so it is appended without encoding it again.
		sb.append("&user=").append(userinfo);
		sb.append("&properties=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		// The raw reply text is handed back to the caller unchanged.
		return HttpGetUtil.getString(sb.toString());
	}

	@Override
	public void clearExpiredSession()
	{
		// [URL]?action=clearExpired&type=session
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("?action=clearExpired&type=session");
		HttpGetUtil.getString(sb.toString());
	}

	@Override
	public void invalidSession(String sessionid)
	{
		// [URL]?action=invalid&type=session&session=[session id]
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("?action=invalid&type=session");
		sb.append("&session=").append(sessionid);

		HttpGetUtil.getString(sb.toString());
	}

	@Override
	public Properties getSessionProperties(String serverName, String appName, String contract, String sessionid, int timeout)
	{
		// [URL]?action=getProperty&type=session&server=xxx&application=xxx&contract=xxx&session=xxx&timeout=xxx
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("?action=getProperty&type=session&server=").append(serverName);
		sb.append("&application=").append(appName);
		sb.append("&contract=").append(contract);
		sb.append("&session=").append(sessionid);
		sb.append("&timeout=").append(timeout);

		String ps = HttpGetUtil.getString(sb.toString());
		// The reply is passed straight to Converter, which decodes it from base64 into a
		// Properties object.
		return Converter.fromBase64String(ps, Properties.class);
	}

	@Override
	public void setSessionProperties(String serverName, String appName, String contract, String sessionid, int timeout, Properties properties)
	{
		// [URL]?action=setProperty&type=session&server=xxx&application=xxx&contract=xxx&session=xxx&timeout=xxx&properties=xxx
		String value = Converter.toBase64String(properties);
		StringBuilder sb = new StringBuilder(_urlString);
		sb.append("?action=setProperty&type=session&server=").append(serverName);
		sb.append("&application=").append(appName);
		sb.append("&contract=").append(contract);
		sb.append("&session=").append(sessionid);
		sb.append("&timeout=").append(timeout);
		sb.append("&properties=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));

		HttpGetUtil.getString(sb.toString());
	}
}
