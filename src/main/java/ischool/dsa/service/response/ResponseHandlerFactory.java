/*
 * Chooses how a service's response is written back. The normal path resolves a response type name
 * in priority order and maps it to a handler. The error path resolves the name without the GET and
 * BinaryContent rules. It maps only JSON to a JSON error handler and every other name to the
 * envelope handler.
 */
package ischool.dsa.service.response;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.service.response.error.JSONErrorResponseHandler;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

public class ResponseHandlerFactory
{
	public static IResponseHandler getResponseHandler(IService service, DSResponse response)
	{
		// Every branch below overwrites this starting value.
		String rsptype = response.getParameter("rsptype");

		if (!service.getMandatoryResponseType().isEmpty()) // service 要求 mandatory
			rsptype = service.getMandatoryResponseType();
		else if (!response.getParameter("rsptype").isEmpty()) // Request 有要求
			rsptype = response.getParameter("rsptype");
		else // request, service 都沒有要求
        {
            // When neither the service nor the request names a type, a GET request gets the
            // body-only reply and any other method gets the service default.
            String method = response.getParameter("HttpMethod");
            if ("GET".equals(method))
            {
                rsptype = "BodyResponse";
            }
            else
            {
                rsptype = service.getDefaultResponseType();
            }
        }

		// BinaryContent in the header overrides every choice above, including a mandatory service
		// type.
		if (XmlUtil.hasElement(response.getHeader(), "BinaryContent"))
			rsptype = "BinaryContent";

		return getResponseHandler(rsptype);
	}

    private static IResponseHandler getResponseHandler(String responseType)
    {
        // Names match case-insensitively. An empty name goes to the envelope handler and an
        // unknown name throws a config error. For example, rsptype json maps to the JSON handler,
        // and json-env to the envelope JSON handler.
        if (responseType.equalsIgnoreCase("BinaryContent"))
			return new BinaryContentResponseHandler();
        else if (responseType.equalsIgnoreCase("image"))
            return new Base64ImageResponseHandler();
		else if (responseType.equalsIgnoreCase("NewIDEncode"))
		{
			String encodeKey = "";// TBD! import by service configuration.
			return new NewIDEncResponseHandler(encodeKey);
		}
		else if (responseType.equalsIgnoreCase("DSResponse") || responseType.equalsIgnoreCase("DSA") || responseType.isEmpty() )
			return new DSResponseHandler();
		else if(responseType.equalsIgnoreCase("Download"))
			return new DownloadResponseHandler();
		else if(responseType.equalsIgnoreCase("JSON"))
            return new JSONResponseHandler();
		else if(responseType.equalsIgnoreCase("JSON-ENV"))
			return new JsonEnvResponseHandler();
		else if(responseType.equalsIgnoreCase("XmlContent"))
			return new XmlContentResponseHandler();
		else if(responseType.equalsIgnoreCase("BodyResponse"))
			return new BodyResponseHandler();
		else
			throw new DSAServerException(DSStatus.InvalidConfigFile("ResponseType Not Found."));
    }

	public static IResponseHandler getErrorResponseHandler(IService service, DSResponse response)
	{
		// Without a service, only the request's rsptype parameter is consulted.
		if(service == null)
			return getErrorResponseHandler(response);

    	String rsptype ="";
        rsptype = response.getParameter("rsptype");
        if (!service.getMandatoryResponseType().isEmpty()) // service 要求 mandatory
			rsptype = service.getMandatoryResponseType();
		else if (!response.getParameter("rsptype").isEmpty()) // Request 有要求
			rsptype = response.getParameter("rsptype");
		else // request, service 都沒有要求
			rsptype = service.getDefaultResponseType();

		return getErrorResponseHandler(rsptype);
    }

    public static IResponseHandler getErrorResponseHandler(DSResponse response)
    {
    	String rsptype = response.getParameter("rsptype");
        return getErrorResponseHandler(rsptype);
    }

    /**
     * Null and unknown names both fall back to the envelope handler, so choosing an error handler
     * never throws on the type name.
     */
    public static IResponseHandler getErrorResponseHandler(String rsptype)
    {
        if (rsptype == null) rsptype ="";
        if(rsptype.equalsIgnoreCase("JSON"))
            return new JSONErrorResponseHandler();
        else
        	return new DSResponseHandler();
    }
}
