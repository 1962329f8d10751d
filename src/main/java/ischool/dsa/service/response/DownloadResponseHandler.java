/*
 * Sends base64 response content as a downloaded file. The filename and contenttype parameters
 * default to untitile and application/octet-stream. The decoded bytes go straight to the servlet
 * stream with an attachment disposition; empty content writes nothing.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import java.util.Base64;

public class DownloadResponseHandler implements IResponseHandler {
    @Override
    public void response(HttpServletResponse httpResponse, DSResponse response) {
        Element bodyElement = response.getContent();

        String base64String = bodyElement.getTextContent();

        // These parameter names are lower-case, unlike the FileName and ContentType read by the
        // image handler.
        String filename = response.getParameter("filename");
        String contentType = response.getParameter("contenttype");

        if (contentType.isEmpty())
            contentType = "application/octet-stream";
        if (filename.equals(""))
            filename = "untitile";

        if (!base64String.equals("")) {
            byte[] binaryData = fromBase64String(base64String);

            httpResponse.setHeader("Content-Disposition", new StringBuilder("attachment; filename=").append(filename).toString());
            httpResponse.setContentType(contentType);
            // The length is the decoded byte count, so 12 base64 characters give a declared length
            // of 9.
            httpResponse.setContentLength(binaryData.length);

            try {
                httpResponse.getOutputStream().write(binaryData);
                httpResponse.getOutputStream().close();
            } catch (IOException ex) {
                throw new DSAServerException(DSStatus.InvalidRequestDocument("BinaryContent occur an IOException"), ex);
            }
        }
    }

    /**
     * Decoding matches the binary-content handler: it tolerates MIME line breaks and raises
     * failures as an unchecked RuntimeException.
     */
    private static byte[] fromBase64String(String base64) {
        Base64.Decoder dec = Base64.getMimeDecoder();
        try {
            return dec.decode(base64);
        } catch (Exception ex) {
            throw new RuntimeException("解碼 Base64 字串錯誤。", ex);
        }
    }
}
