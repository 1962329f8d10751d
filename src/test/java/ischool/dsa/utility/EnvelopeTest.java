/*
 * Checks that DSRequest and DSResponse keep their header fields, parameters and content when
 * written out with getXML and parsed back. It also checks that the XmlUtil selectors answer null,
 * an empty list or an empty string for a null root or a missing path instead of failing.
 */
package ischool.dsa.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ischool.dsa.exception.DSAServiceException;

import org.junit.Test;
import org.w3c.dom.Element;

/** The envelope rules and the null-safe selectors that the request path rests on. */
public class EnvelopeTest {

	@Test
	public void requestEnvelopeRoundTrips() {
		DSRequest req = new DSRequest("<Envelope><Header><TargetService>A.B</TargetService>"
				+ "<SecurityToken Type=\"Basic\"><UserName>u</UserName></SecurityToken></Header><Body><Request><X>1</X></Request></Body></Envelope>");
		assertEquals("A.B", req.getTargetService());
		assertEquals("", req.getTargetContract());
		assertEquals("Basic", req.getSecurityToken().getAttribute("Type"));
		// An unset parameter reads as an empty string, not null, just as the absent TargetContract
		// does above.
		assertEquals("", req.getParameter("rsptype"));
		req.setParameter("rsptype", "json");
		// Reparsing the XML shows that setParameter writes into the envelope itself, not only into
		// the object's state.
		DSRequest again = new DSRequest(req.getXML());
		assertEquals("json", again.getParameter("rsptype"));
		assertEquals("1", XmlUtil.getElementText(again.getContent(), "X"));
	}

	@Test
	public void responseCarriesStatusAndFault() {
		DSResponse rsp = new DSResponse();
		rsp.setStatus(DSStatus.ServiceNotFound());
		rsp.setFault(new DSFault(new DSAServiceException("Source", "E1", "failed")));
		DSResponse read = new DSResponse(rsp.getXML());
		// The status is read back through the slash path Status/Code under the header, the same
		// path form getElementText takes elsewhere.
		assertEquals(DSStatus.ServiceNotFound().code(), XmlUtil.getElementText(read.getHeader(), "Status/Code"));
		assertTrue(read.getXML(), read.getXML().contains("E1"));
	}

	@Test
	public void selectorsAreNullSafe() {
		assertNull(XmlUtil.selectElement(null, "A"));
		assertTrue(XmlUtil.selectElements(null, "A").isEmpty());
		assertEquals("", XmlUtil.getElementText(null, "A"));
		assertEquals("", XmlUtil.getAttribute(null, "A", "B"));
		Element root = XmlHelper.parseXml("<R><A N=\"x\">t</A></R>");
		// A missing child under a real root gives the same empty answers as a null root.
		assertEquals("", XmlUtil.getElementText(root, "Missing"));
		assertEquals("x", XmlUtil.getAttribute(root, "A", "N"));
		assertTrue(XmlUtil.selectElements(root, "Missing").isEmpty());
	}
}
