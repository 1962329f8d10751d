/*
 * Sends the header element of a service response back as a JSON body with cross-origin headers.
 * The header is serialized to an XML string, converted to JSON by org.json, and written as UTF-8
 * bytes. JSON conversion errors and I/O errors are both rethrown as DSAServerException.
 */
package ischool.dsa.service.response.error;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.service.response.IResponseHandler;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Element;

public class JSONErrorResponseHandler implements IResponseHandler {

	@Override
	public void response(HttpServletResponse httpResponse, DSResponse response) {
		
		Element headerElement = response.getHeader();
		
        // When the response has no header, the literal text "empty" goes through the same JSON
        // conversion.
        String headerString = "empty";
        if (headerElement != null) {
            headerString = XmlHelper.convertToString(headerElement);
        }
        
        try {
        	
            JSONObject jobj = XML.toJSONObject(headerString);
            headerString = jobj.toString();
        }
        catch(JSONException ex){
			throw new DSAServerException(DSStatus.ResponseTypeException("JSON parser occured an Exception."), ex);
        }

        try {
        	
            httpResponse.setContentType("text/x-json");
            httpResponse.addHeader("Access-Control-Allow-Origin", "*");
            httpResponse.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            httpResponse.setCharacterEncoding("utf-8");
            // Length counts UTF-8 bytes, not characters, so "é" counts as 2.
            httpResponse.setContentLength(headerString.getBytes("utf-8").length);
            httpResponse.getOutputStream().write(headerString.getBytes("utf-8"));
            // Closing the stream ends the reply.
            httpResponse.getOutputStream().close();
        } catch (IOException ex) {
            throw new DSAServerException(DSStatus.InvalidRequestDocument("BinaryContent occur an IOException"), ex);
        }
		
	}

}
