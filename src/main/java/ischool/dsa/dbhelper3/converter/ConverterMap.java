/*
 * Map from converter name to converter instance, filled by ConverterProvider.
 */
package ischool.dsa.dbhelper3.converter;

import java.util.HashMap;

public class ConverterMap extends HashMap<String, IConverter> {
	
	private static final long serialVersionUID = -3274271358411093312L;

	public ConverterMap()
	{
		super();
	}
}
