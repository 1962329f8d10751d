/*
 * Sends base64 body text as a downloadable attachment. The content type and file name come from a
 * BinaryContent element in the response header, defaulting to DSA/Binary and untitile. The text is
 * decoded with a MIME-tolerant decoder and written as raw bytes; empty text produces no output.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import java.util.Base64;

public class BinaryContentResponseHandler implements IResponseHandler
{
    @Override
    public void response(HttpServletResponse httpResponse, DSResponse response)
    {
        Element bodyElement = response.getContent();
        Element rspHeader = response.getHeader();
        // ResponseHandlerFactory chooses this handler whenever the header holds BinaryContent,
        // which is why this lookup is expected to find the element.
        Element binaryContent = XmlUtil.selectElement(rspHeader, "BinaryContent");

        String contentType = XmlUtil.getElementText(binaryContent, "HTTPContentType");
        String fileName = XmlUtil.getElementText(binaryContent, "AttachmentFileName");

        if (contentType.equals(""))
            contentType = "DSA/Binary";
        if (fileName.equals(""))
            fileName = "untitile";

        String base64String = bodyElement.getTextContent();

        if (!base64String.equals(""))
        {
            byte[] binaryData = fromBase64String(base64String);
            
            // The attachment disposition tells the client to save the bytes as a file named after
            // fileName rather than display them.
            httpResponse.setHeader("Content-Disposition", new StringBuilder("attachment; filename=").append(fileName).toString());
            httpResponse.setContentType(contentType);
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

    /**
     * The MIME decoder ignores line breaks and other characters outside the base64 alphabet, so
     * wrapped text decodes. Any decoding failure is raised as an unchecked RuntimeException, not a
     * DSAServerException.
     */
    private static byte[] fromBase64String(String base64)
    {
        Base64.Decoder dec = Base64.getMimeDecoder();
        try
        {
            return dec.decode(base64);
        }
        catch (Exception ex)
        {
            throw new RuntimeException("解碼 Base64 字串錯誤。", ex);
        }
    }
}
