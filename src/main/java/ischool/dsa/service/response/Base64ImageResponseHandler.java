/*
 * Writes response content that holds base64 image text to the HTTP reply as raw bytes, marked for
 * inline display. The file name and content type come from response parameters and fall back to
 * untitile and image/jpeg when empty. When the content text is empty, nothing is written, not even
 * headers.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class Base64ImageResponseHandler implements IResponseHandler
{
    @Override
    public void response(HttpServletResponse httpResponse, DSResponse response)
    {
        Element firstElement = response.getContent();
        String base64String = firstElement.getTextContent();

        String filename = response.getParameter("FileName");
        String contentType = response.getParameter("ContentType");

        // Only an empty string triggers the default; a null parameter would throw a
        // NullPointerException on this call.
        if (contentType.equals(""))
            contentType = "image/jpeg";
        if (filename.equals(""))
            filename = "untitile";

        if (!base64String.equals(""))
        {
            byte[] binaryData = Converter.fromBase64String(base64String);
            
            httpResponse.setHeader("Content-Disposition", new StringBuilder("inline; filename=").append(filename).toString());
            httpResponse.setContentType(contentType);
            // The length is the decoded byte count, not the length of the base64 text: 8 base64
            // characters decode to 6 bytes.
            httpResponse.setContentLength(binaryData.length);

            try
            {
                httpResponse.getOutputStream().write(binaryData);
                httpResponse.getOutputStream().close();
            }
            catch (IOException ex)
            {
                throw new DSAServerException(DSStatus.InvalidRequestDocument("BinaryContent occur an IOException"), ex);
            }
        }
    }
}
