/*
 * Writes only the response's content element as a UTF-8 XML document with an XML declaration, sets
 * the text/xml type and open cross-origin headers, and turns encoding or write failures into
 * DSAServerException.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * 只輸出 Body 中的內容元素 (text/xml)。
 */
public class XmlContentResponseHandler implements IResponseHandler
{
	@Override
	public void response(HttpServletResponse httpResponse, DSResponse response)
	{
		// With no content the body stays empty and the length header becomes zero.
		String outputResult = "";
		Element content = response.getContent();
		if (content != null)
			outputResult = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").append(XmlHelper.convertToString(content)).toString();

		httpResponse.setContentType("text/xml");
		httpResponse.addHeader("Access-Control-Allow-Origin", "*");
		httpResponse.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");

		try
		{
			// Length counts UTF-8 bytes, not characters, so the two characters 中文 add 6 bytes.
			httpResponse.setContentLength(outputResult.getBytes("utf-8").length);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new DSAServerException(DSStatus.InvalidRequestDocument("XmlContent occured an UnsupportedEncodingException"), ex);
		}

		try
		{
			// The writer's encoding must match the one used for the length above, or the declared
			// length would not fit the body.
			OutputStreamWriter outStream = new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8");
			outStream.write(outputResult);
			outStream.close();
		}
		catch (IOException ex)
		{
			throw new DSAServerException(DSStatus.InvalidRequestDocument("XmlContent occured an IOException"), ex);
		}
	}
}
