package ischool.dsa.dma;

import ischool.dsa.dma.http.HttpMemoryAccess;
import ischool.dsa.interfaces.dma.IDsaMemoryAccess;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * Factory for IDsaMemoryAccess: the server configuration property dma
 * (&lt;Property Name="dma"&gt;&lt;URL&gt;http://...&lt;/URL&gt;&lt;/Property&gt;) gives the DMA server;
 * without a URL there is no memory access (null).
 */
public class DMAFactory
{
	public static IDsaMemoryAccess createInstance(Element config)
	{
		if (XmlUtil.getElementText(config, "URL").trim().isEmpty())
			return null;

		return new HttpMemoryAccess(config);
	}
}
