/*
 * Maps every path to the DSA runtime. init starts the Server with the web application's real path,
 * and destroy stops the server handler's scheduled executors. GET and POST are both run
 * synchronously through a new DSARunnable, which is given the method name.
 */
package ischool.dsa;

import ischool.dsa.server.Server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="DSAServlet",urlPatterns={"/*"},asyncSupported = true)
public class DSAServlet extends HttpServlet {
	private static final long serialVersionUID = 693544006540123942L;

	// These strings are passed to DSARunnable as the method name, which is logged and handed to
	// RequestHelper.
	public static final String Get = "GET";
	public static final String Post = "POST";

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	public void doPost(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException,
			IOException {
		processDSARequest(httpRequest, httpResponse, Post);
	}

	@Override
	public void doGet(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException,
			IOException {
		processDSARequest(httpRequest, httpResponse, Get);
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// getRealPath("") gives the filesystem path of the deployed application root, which
		// Server.startup receives.
		String physicalPath = this.getServletContext().getRealPath("");
		Server.startup(physicalPath);
	}

	public void destroy() {
		Server.getServerHandler().stopScheduledExecutors();
	}

	private void processDSARequest(HttpServletRequest httpRequest, HttpServletResponse httpServletResponse, String method) throws IOException {
		// A new instance is created for each request because DSARunnable keeps per-request fields.
		DSARunnable runnable = new DSARunnable();
		runnable.executeSync(httpRequest, httpServletResponse, method);
	}
}
