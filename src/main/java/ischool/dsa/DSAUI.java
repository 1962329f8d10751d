/*
 * Serves manager UI files from the web application's resources for GET requests. The request path
 * loses the context path and the /managerui prefix and is then normalized. The root redirects to
 * index.jsp, paths under /manager/ are streamed back, and anything else produces an HTML heading
 * with the encoded path or error message.
 */
package ischool.dsa;

import ischool.dsa.dbhelper3.converter.HtmlEncodeConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/DSAUI")
public class DSAUI extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final HtmlEncodeConverter HTML_ENCODER = new HtmlEncodeConverter();

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String contextPath = request.getContextPath();
		String reqPath = request.getRequestURI();
		String rcPath = reqPath.replaceAll(contextPath, "");
		response.setCharacterEncoding("utf-8");
		OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), Charset.forName("utf-8"));
		try {
			if (rcPath.startsWith("/managerui")) {
				// Normalizing resolves dot segments before the prefix check. For example,
				// /managerui/manager/../x becomes /x, which is rejected.
				rcPath = URI.create(rcPath.replaceAll("/managerui", "")).normalize().getRawPath();
				if(rcPath.equalsIgnoreCase("/")){
					response.sendRedirect("index.jsp");
					return;
				}else if(rcPath.equalsIgnoreCase("")){
					// The request was exactly /managerui, so the relative redirect has to include
					// managerui to land inside it.
					response.sendRedirect("managerui/index.jsp");
					return;
				}else if (!rcPath.startsWith("/manager/")){
					// The outer catch writes this message, HTML-encoded, as a heading.
					throw new RuntimeException("Nuclear Bomb for You!!!");
				}
				
				try {
					InputStream is = getServletContext().getResourceAsStream(rcPath);

					// A missing resource returns null, and constructing the reader then throws,
					// which leads to the not-found heading.
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String line;
					while ((line = br.readLine()) != null) {
						// Lines are read with the platform charset and rejoined with \n in UTF-8.
						osw.write(line + "\n");
					}
					return;
				} catch (Exception ex) {
					osw.write("<H1>沒有這個服務：" + HTML_ENCODER.convert(reqPath) + "</H1>");
				}
			} else {
				osw.write("<H1>沒有這個服務：" + HTML_ENCODER.convert(reqPath) + "</H1>");
			}
		} catch (Exception ex) {
			osw.write("<H1>" + HTML_ENCODER.convert(String.valueOf(ex.getMessage())) + "</H1>");
		} finally {
			osw.close();
		}
	}
}
