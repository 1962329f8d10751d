/*
 * Finalizes a DSResponse and writes it to the HTTP response as UTF-8 XML. It stamps Version and
 * Mode into the header and may swap the body for a child named __Body. It then prefixes an XML
 * declaration, sets the content type, CORS headers and byte length, and streams the text. Encoding
 * or write failures become a DSAServerException.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DSResponseHandler implements IResponseHandler
{
	/*
		<?xml version="1.0" encoding="utf-8" ?>
		<DSA>
		  <Header/>
		  <Body/>
		</DSA>
	*/

    @Override
    public void response(HttpServletResponse httpResponse, DSResponse response)
    {
		Element body = response.getBody();
        Element header = response.getHeader();
        XmlUtil.addElement(header,"Version", Server.Version);
        XmlUtil.addElement(header, "Mode", Server.SERVER_MODE.toString());

        Node bodyFirst = response.getBody().getFirstChild();
        // When the body's first child is named __Body (any case), that child is renamed Body and
        // replaces the original body in its parent, dropping the original body's other children;
        // for example, Body containing __Body containing X becomes Body containing X.
        if(bodyFirst!=null && bodyFirst.getNodeName().equalsIgnoreCase("__Body"))
        {
            Document doc = body.getOwnerDocument();
            doc.renameNode(bodyFirst,null,"Body");

            bodyFirst = body.removeChild(bodyFirst);

            Element parent = (Element)body.getParentNode();
            parent.removeChild(body);
            parent.appendChild(bodyFirst);
        }

        String outputResult = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").append(response.getXML()).toString();

        httpResponse.setContentType("text/xml");
		httpResponse.addHeader("Access-Control-Allow-Origin", "*");
		httpResponse.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");

		try
		{
			// The length counts UTF-8 bytes, not characters; for example, é adds 2 to the content
			// length but 1 to the string length.
			httpResponse.setContentLength(outputResult.getBytes("utf-8").length);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new DSAServerException(DSStatus.InvalidRequestDocument("DSResponse occured an UnsupportedEncodingException"), ex);
		}

		try
		{
			OutputStreamWriter outStream = new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8");
			outStream.write(outputResult);
			// Closing the writer flushes its buffered text to the servlet output stream.
			outStream.close();
		}
		catch (IOException ex)
		{
			throw new DSAServerException(DSStatus.InvalidRequestDocument("DSResponse occured an IOException"), ex);
		}
    }
}
