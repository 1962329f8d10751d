package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.ICommand;
import ischool.udt.command.RemoveUniqueCommand;
import ischool.udt.physical.table.TableEntity;

import java.sql.Connection;

import org.w3c.dom.Element;

public class RemoveUniqueCommandParser implements ICommandParser {

	private Connection connection;
	
	public RemoveUniqueCommandParser(Connection connection){
		this.connection=connection;
	}
	
	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");
		
		String uniqueName=XmlUtil.getElementText(source, "UniqueName");
		if(uniqueName.isEmpty())
			throw new Exception("UniqueName can not be empty.");
		
		TableEntity table=TableEntity.getTableEntity(connection, tableName);
		return new RemoveUniqueCommand(table,uniqueName);
	}
}
