package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.ICommand;
import ischool.udt.command.RenameTableCommand;

import org.w3c.dom.Element;

public class RenameTableCommandParser implements ICommandParser{

	@Override
	public ICommand parse(Element source) throws Exception {

		String tableName = XmlUtil.getElementText(source, "TableName");
		String newName=XmlUtil.getElementText(source, "NewName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		if(newName.isEmpty())
			throw new Exception("NewName can not be empty.");
		
		return new RenameTableCommand(tableName,newName);
	}

}
