package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.CreateTableCommand;
import ischool.udt.command.ICommand;

import org.w3c.dom.Element;

public class CreateTableCommandParser implements ICommandParser {

	private String owner,sharer;
	
	public CreateTableCommandParser(String owner,String sharer){
		this.owner=owner;
		this.sharer=sharer;
	}
	
	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty.");

		return new CreateTableCommand(tableName,this.owner,this.sharer);
	}
}
