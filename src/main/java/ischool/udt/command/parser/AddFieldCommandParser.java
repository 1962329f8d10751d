/*
 * Turns an XML element into an AddFieldCommand from its TableName text and Field child, throwing
 * an exception at the first missing or empty piece.
 */
package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.FieldInformation;
import ischool.udt.command.AddFieldCommand;
import ischool.udt.command.ICommand;

import org.w3c.dom.Element;

public class AddFieldCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		Element fieldElement = XmlUtil.selectElement(source, "Field");
		if (fieldElement == null)
			throw new Exception("Missing field element.");
		
		FieldInformation field=new FieldInformation(fieldElement);
		// The name is only known once FieldInformation has read the element, so this check follows
		// construction.
		if(field.getName().isEmpty())
			throw new Exception("Field name can not be empty.");
		
		return new AddFieldCommand(tableName,field);
	}
}
