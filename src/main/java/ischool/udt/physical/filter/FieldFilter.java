/*
 * Decides whether a field name can be used. The reserved names uid and last_update are refused in
 * any letter case, and any other name must be accepted as an XML element name by a new DOM
 * document.
 */
package ischool.udt.physical.filter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FieldFilter
{
	public static synchronized boolean validName(String fieldName)
	{
		if (isDefaultField(fieldName))
		{
			return false;
		}
		else
		{
			try
			{
				Document doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
				doc.createElement(fieldName);

				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
	}

	public static synchronized boolean isDefaultField(String fieldName)
	{
		if (fieldName.equalsIgnoreCase("uid"))
		{
			return true;
		}

		if (fieldName.equalsIgnoreCase("last_update"))
		{
			return true;
		}

		return false;
	}
}
