/*
 * Contract for turning a finished DSResponse into the headers and bytes of an HTTP reply.
 */
package ischool.dsa.service.response;

import ischool.dsa.utility.DSResponse;

import javax.servlet.http.HttpServletResponse;

public interface IResponseHandler
{
	void response(HttpServletResponse httpResponse,DSResponse response);
}
