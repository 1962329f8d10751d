package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.AlterFieldDataTypeCommand;
import ischool.udt.command.ICommand;
import ischool.udt.types.DataType;

import org.w3c.dom.Element;

public class AlterFieldDataTypeCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		
		String fieldName = XmlUtil.getElementText(source, "FieldName");
		if (fieldName.isEmpty())
			throw new Exception("FieldName can not be empty.");

		String dataTypeName = XmlUtil.getElementText(source, "DataType");
		if (dataTypeName.isEmpty())
			throw new Exception("DataType can not be empty.");
		
		DataType datatype=DataType.valueOfUDT(dataTypeName);
		return new AlterFieldDataTypeCommand(tableName, fieldName,datatype);
	}
}
