package ischool.udt.command.parser;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.AlterFieldAllowNullCommand;
import ischool.udt.command.ICommand;

import org.w3c.dom.Element;

public class AlterFieldAllowNullCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		String fieldName = XmlUtil.getElementText(source, "FieldName");
		if (fieldName.isEmpty())
			throw new Exception("FieldName can not be empty.");
		
		String allowNullText = XmlUtil.getElementText(source, "AllowNull");
		if (allowNullText.isEmpty())
			throw new Exception("AllowNull can not be empty.");
		
		boolean allowNull=Converter.toBoolean(allowNullText);

		return new AlterFieldAllowNullCommand(tableName, fieldName, allowNull);
	}

}
