/*
 * Adds an Encode attribute to each NewID element in the content, holding a Triple DES encoding of
 * that element's text. It then hands the response to the standard envelope handler for output.
 */
package ischool.dsa.service.response;

import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.TripleDESHelper;
import ischool.dsa.utility.XmlUtil;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class NewIDEncResponseHandler implements IResponseHandler
{
	private String _encodeKey;

	public NewIDEncResponseHandler(String encodeKey)
	{
		_encodeKey = encodeKey;
	}

	@Override
	public void response(HttpServletResponse httpResponse, DSResponse response)
    {
		// 1. get NewID content and encode it
        Element content = response.getContent();

		for (Element newidElement : XmlUtil.selectElements(content, "NewID"))
		{
			String newid = newidElement.getTextContent();
			// If encoding throws, Encode gets the plain NewID text instead, and the reply is still
			// sent.
			try
			{
				newid = TripleDESHelper.encode(newid, _encodeKey);
			}
			catch (Exception e)
			{
				// do nothing!
			}

			newidElement.setAttribute("Encode", newid);
		}

		// 2. return DSA DSResponse.
    	DSResponseHandler handler = new DSResponseHandler();
    	handler.response(httpResponse, response);
    }
}
