package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.ICommand;
import ischool.udt.command.RenameFieldCommand;

import org.w3c.dom.Element;

public class RenameFieldCommandParser implements ICommandParser{

	@Override
	public ICommand parse(Element source) throws Exception {

		String tableName = XmlUtil.getElementText(source, "TableName");
		String fieldName=XmlUtil.getElementText(source, "FieldName");
		String newName=XmlUtil.getElementText(source, "NewFieldName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		if(fieldName.isEmpty())
			throw new Exception("FieldName can not be empty.");
		if(newName.isEmpty())
			throw new Exception("NewFieldName can not be empty.");
		
		return new RenameFieldCommand(tableName,fieldName,newName);
	}
}
