package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.ICommand;
import ischool.udt.command.RemoveForeignKeyCommand;

import org.w3c.dom.Element;

public class RemoveForeignKeyCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		
		String foreignKeyName=XmlUtil.getElementText(source, "ForeignKeyName");
		if(foreignKeyName.isEmpty())
			throw new Exception("ForeignKeyName can not be empty.");
		
		return new RemoveForeignKeyCommand(tableName,foreignKeyName);
	}
}
