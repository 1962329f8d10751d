/*
 * Builds an AddForeignKeyCommand from the ForeignKey child of an XML element, passing that child
 * and the constructor's connection to ForeignKeyInfo.parse.
 */
package ischool.udt.command.parser;

import ischool.dsa.utility.XmlUtil;
import ischool.udt.ForeignKeyInfo;
import ischool.udt.command.AddForeignKeyCommand;
import ischool.udt.command.ICommand;

import java.sql.Connection;

import org.w3c.dom.Element;

public class AddForeignKeyCommandParser implements ICommandParser{

	/**
	 * Stored at construction and reused by every parse call on this parser.
	 */
	private Connection connection;
	
	public AddForeignKeyCommandParser(Connection connection){
		this.connection=connection;
	}
	
	@Override
	public ICommand parse(Element source) throws Exception {
		Element fkElement=XmlUtil.selectElement(source, "ForeignKey");
		if(fkElement!=null){
			ForeignKeyInfo info=ForeignKeyInfo.parse(connection, fkElement);
			return new AddForeignKeyCommand(info);
		}
		else
			throw new Exception("Missing ForeignKey element.");
	}
}
