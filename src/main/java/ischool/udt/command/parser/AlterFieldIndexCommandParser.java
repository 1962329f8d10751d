package ischool.udt.command.parser;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.AlterFieldIndexedCommand;
import ischool.udt.command.ICommand;

import org.w3c.dom.Element;

public class AlterFieldIndexCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		String fieldName = XmlUtil.getElementText(source, "FieldName");
		if (fieldName.isEmpty())
			throw new Exception("FieldName can not be empty.");
		String indexedText = XmlUtil.getElementText(source, "Indexed");
		if (indexedText.isEmpty())
			throw new Exception("Indexed can not be empty.");
		
		boolean indexed=Converter.toBoolean(indexedText);
		return new AlterFieldIndexedCommand(tableName, fieldName, indexed);
	}
}
