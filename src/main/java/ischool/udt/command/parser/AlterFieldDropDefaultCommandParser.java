package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.AlterFieldDropDefaultCommand;
import ischool.udt.command.ICommand;

import org.w3c.dom.Element;

public class AlterFieldDropDefaultCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {

		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		
		String fieldName = XmlUtil.getElementText(source, "FieldName");
		if (fieldName.isEmpty())
			throw new Exception("FieldName can not be empty.");
		
		return new AlterFieldDropDefaultCommand(tableName, fieldName);
	}
}
