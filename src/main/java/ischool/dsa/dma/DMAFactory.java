package ischool.dsa.dma;

import ischool.dsa.interfaces.dma.IDsaMemoryAccess;

import org.w3c.dom.Element;

/**
 * Factory for IDsaMemoryAccess; currently creates no instance.
 */
public class DMAFactory
{
	public static IDsaMemoryAccess createInstance(Element config)
	{
		return null;
	}
}
