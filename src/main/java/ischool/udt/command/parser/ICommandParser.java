package ischool.udt.command.parser;

import ischool.udt.command.ICommand;

import org.w3c.dom.Element;

public interface ICommandParser {

	public ICommand parse(Element source) throws Exception;
}
