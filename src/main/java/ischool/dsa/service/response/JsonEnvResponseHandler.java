/*
 * Produces a JSON reply from the full serialized response XML, header included, using the org.json
 * XML converter. It writes the result as UTF-8 text/x-json with permissive CORS headers.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JsonEnvResponseHandler implements IResponseHandler
{
    @Override
    public void response(HttpServletResponse httpResponse, DSResponse response)
    {
        // converts the whole envelope, not only the content
        String bodyString = response.getXML();

        try
        {
            // Example: <E><Header/><Body><X>a</X></Body></E> becomes
            // {"E":{"Header":"","Body":{"X":"a"}}}, so clients read header and body under the root
            // name.
            JSONObject jobj = XML.toJSONObject(bodyString);
            bodyString = jobj.toString();
        }
        catch (JSONException ex)
        {
            throw new DSAServerException(DSStatus.ResponseTypeException("JSON parser occured an Exception."), ex);
        }

        try
        {
            httpResponse.setContentType("text/x-json");
            httpResponse.addHeader("Access-Control-Allow-Origin", "*");
            httpResponse.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            httpResponse.setCharacterEncoding("utf-8");
            // The byte length is computed from UTF-8 bytes to match exactly what the stream
            // receives.
            httpResponse.setContentLength(bodyString.getBytes("utf-8").length);
            httpResponse.getOutputStream().write(bodyString.getBytes("utf-8"));
            httpResponse.getOutputStream().close();
        }
        catch (IOException ex)
        {
            throw new DSAServerException(DSStatus.InvalidRequestDocument("BinaryContent occur an IOException"), ex);
        }
    }
}
