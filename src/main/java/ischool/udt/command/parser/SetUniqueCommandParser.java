package ischool.udt.command.parser;

import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.udt.UniqueInformation;
import ischool.udt.command.ICommand;
import ischool.udt.command.SetUniqueCommand;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class SetUniqueCommandParser implements ICommandParser {

	@Override
	public ICommand parse(Element source) throws Exception {
		String tableName = XmlUtil.getElementText(source, "TableName");
		if (tableName.isEmpty())
			throw new Exception("TableName can not be empty :"+XmlHelper.convertToString(source));
		
		Element uniqElement=XmlUtil.selectElement(source, "Unique");
		
		ArrayList<String> fs=new ArrayList<String>();
		
		for(Element fn:XmlUtil.selectElements(uniqElement, "FieldName")){
			String fieldName=fn.getTextContent();
			if(fieldName.isEmpty())
				throw new Exception("FieldName can not be empty.");
			else
				fs.add(fieldName);
		}
			
		UniqueInformation uniq=new UniqueInformation(tableName,fs);
		return new SetUniqueCommand(tableName,uniq);
	}

}
