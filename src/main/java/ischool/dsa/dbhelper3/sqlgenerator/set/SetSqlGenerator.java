/*
 * Turns a request XML document into one SQL statement per record element, using the FieldList and
 * Mappings of the rule held in the shared context. The field and mapping handlers are built once
 * per call. The field handler then analyses the first record to fix where each field sits and
 * produces an insert or update for every record. Each statement goes through the context's UDT
 * parsing before it is collected, in record order.
 */
package ischool.dsa.dbhelper3.sqlgenerator.set;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.rule.RuleHelper;
import ischool.dsa.dbhelper3.sqlgenerator.ISqlGenerator;
import ischool.dsa.dbhelper3.sqlgenerator.set.field.SetFieldHandler;
import ischool.dsa.dbhelper3.sqlgenerator.set.mapping.MappingHandler;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SetSqlGenerator implements ISqlGenerator {
	private DBHelperContext _context;
	
	public SetSqlGenerator(DBHelperContext context)
	{
		_context = context;
	}
	
	public List<String> generateSQL(Element request)
	{
		RuleHelper rule = _context.getRule();
		Element ruleElement = _context.getRuleElement();
		String requestRecordElement = rule.getRequestRecordElement();
		
		String targetTableName = XmlUtil.getElementText(_context.getRuleElement(), "TargetTableName");
		List<String> list = new ArrayList<String>();
		
		Element fieldListElement = XmlUtil.selectElement(ruleElement, "FieldList");
		SetFieldHandler sfHandler = new SetFieldHandler(fieldListElement);
		Element mappingsElement = XmlUtil.selectElement(ruleElement, "Mappings");
		MappingHandler mappingHandler = new MappingHandler(mappingsElement,_context);
		
		// With no record element the empty list is returned before analyst runs, so no
		// required-field checks happen on an empty request.
		Element firstElement = XmlUtil.selectElement(request, requestRecordElement);
		if (firstElement == null)
		{
			return list;
		}
		
		// This must precede generateSQL: it stores each field's child-node position from the first
		// record only. Every later record is read by those same positions, so all records need the
		// same child layout.
		sfHandler.analyst(firstElement);		
		
		for (Element recordElement : XmlUtil.selectElements(request, requestRecordElement))
		{					
			Element fieldElement = null;
			
			// With a FieldList Source, each record's values come from that named child element;
			// otherwise the record element itself holds the field children.
			if (!sfHandler.getSource().equals(""))
			{
				fieldElement = XmlUtil.selectElement(recordElement, sfHandler.getSource());
			}
			else
			{
				fieldElement = recordElement;				
			}
			
			String sql = sfHandler.generateSQL(fieldElement, mappingHandler, targetTableName, _context);
			sql = _context.parseUDT(sql);
			list.add(sql);			
		}
		return list;
	}
}
