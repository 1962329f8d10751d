package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.command.ICommand;
import ischool.udt.command.ImportTableCommand;

import org.w3c.dom.Element;

public class ImportTableCommandParser implements ICommandParser
{
	private String _owner;

	private String _sharer;

	public ImportTableCommandParser(String owner, String sharer)
	{
		_owner = owner;
		_sharer = sharer;
	}

	@Override
	public ICommand parse(Element source) throws Exception
	{
		Element tableElement = XmlUtil.selectElement(source, "Table");

		if (tableElement != null)
		{
			String tableName = tableElement.getAttribute("Name");
			if (tableName.isEmpty())
				throw new Exception("Table/@Name can not be empty.");
		}
		else
			throw new Exception("Missing Table element.");

		return new ImportTableCommand(tableElement, _owner, _sharer);
	}
}
