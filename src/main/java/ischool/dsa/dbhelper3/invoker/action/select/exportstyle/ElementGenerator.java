/*
 * Builds an XML DOM tree from a tabular Result, following a nested GroupRule, and sets it as the
 * response content. The public generate creates the root and optional record element from the
 * record-element path. The private generate then splits the current rows by the rule's group
 * fields and emits one rule element per group, carrying that group's values. doChild either
 * recurses with the child GroupRule or writes each row through the RecordRule. Column indexes
 * found for group fields are stored back into the GroupField objects, and every field value is
 * written through OutputTypeHandler.setFieldValue.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.action.select.OutputTypeHandler;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.ElementRule;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupField;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupRule;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.RecordRule;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.DSResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  產生一個可回傳 DSA從的 Element 物件
 *
 */
public class ElementGenerator implements IElementGenerator {
	private GroupRule _rule;
	private Result _data;
	private String _recordElement;
	
	public ElementGenerator(GroupRule rule,Result data ,String recordElement){
		_rule = rule;
		_data = data;
		_recordElement = recordElement;
	}
	
	@Override
	public void generate(DSResponse rsp) {
		// Only the first two path segments are used: "Response/Record/Extra" gives root "Response"
		// and record element "Record", and "Extra" is ignored. A value such as "/Record" gives an
		// empty first segment and is rejected below.
		String[] paths = _recordElement.split("/");
		String rootElementName = paths[0];
		if(rootElementName.trim().equals(""))
			DBHelperError.EXPORT_STYLE_DEFINITION_ERROR.throwException(this,"RecordElement can not be empty.");
		
		try{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = builder.newDocument();	
			Element root =doc.createElement(rootElementName);
			doc.appendChild(root);
			
			Element recElement;
			if(paths.length > 1){
				recElement =doc.createElement(paths[1]);		
				root.appendChild(recElement);
			}else{
				recElement = root;
			}

			// The content is the new rule element when the top rule has no group fields, and
			// otherwise the record element holding all group elements.
			Element content = generate(rsp,_rule, _data, recElement, _data.getResultRows());
			rsp.setContent(content);
		}catch(Exception ex){
			// The definition check above sits outside this try, so only DOM-building and
			// generation failures are wrapped as generation errors.
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this,ex);
		}
		
	}
	

	private Element generate(DSResponse rsp,GroupRule rule, Result data, Element parentElement,
			ResultRowCollection currentRows) throws Exception {
		Document doc = parentElement.getOwnerDocument();
		
		// With no group fields, every row in currentRows falls under a single rule element.
		if(rule.getGroupFields().size() == 0){
			Element element = doc.createElement(rule.getName());
			parentElement.appendChild(element);
			doChild(rsp,rule, data, element, currentRows);
			return element;
		}
		
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		HashMap<Integer,Field> fields = new HashMap<Integer,Field>();
		
		for (GroupField groupField : rule.getGroupFields()) {
			int columnIndex = data.getColumnIndex(groupField.getFieldName());
			// A group field that names no result column is skipped silently, so it neither splits
			// rows nor appears in the output.
			if(columnIndex == -1) continue;
			Field field = data.getColumnField(groupField.getFieldName());
			if(field == null){
				throw new DSAServiceException(this,"","ExportStyle 錯誤 : 找不到Group『" + rule.getName() + "』描述中對應的Field:" + groupField.getFieldName());
			}
			indexes.add(columnIndex);
			fields.put(columnIndex, field);
			groupField.setColumnIndex(columnIndex);
		}

		// The indexes are passed in group-field order, and each returned collection becomes one
		// rule element below.
		List<ResultRowCollection> collections = currentRows.group(indexes);

		for (ResultRowCollection collection : collections) {
			Element element = doc.createElement(rule.getName());
			parentElement.appendChild(element);

			for (GroupField groupField : rule.getGroupFields()) {
				int columnIndex = data.getColumnIndex(groupField
						.getFieldName());
				if(columnIndex == -1) continue;
				Field field = data.getColumnField(groupField.getFieldName());
				if(field == null){
					throw new Exception("ExportStyle 錯誤 : 找不到Group『" + rule.getName() + "』描述中對應的Field:" + groupField.getFieldName());
				}
				// The value comes from the group collection rather than from any single row, since
				// all rows in the group share it.
				String value = collection.getGroupValue(columnIndex); 
				OutputTypeHandler.setFieldValue(rsp, groupField.getAlias(), field, value, element);
			}
			
			doChild(rsp,rule, data, element, collection);
		}

		// Unlike the ungrouped branch, this returns the parent, because several sibling elements
		// may have been appended.
		return parentElement;

	}
	
	private void doChild(DSResponse rsp,GroupRule rule, Result data,
			Element element, ResultRowCollection collection)
			throws Exception {
		Document doc = element.getOwnerDocument();
		if(rule.getChildGroupRule() != null && rule.getRecordRule() != null){
			throw new Exception("ExportStyle 錯誤 : 一個GroupRule 中應該同時只有一個 ChildGroupRule 或 RecordRule ");
		}
		
		GroupRule childRule = rule.getChildGroupRule();
		if(childRule == null){
			RecordRule recordRule = rule.getRecordRule();
			for(ResultRow row : collection){
				Element rElement = null;
				boolean hasContent = true;
				// 任一識別欄位為空時，此列不輸出
				for(ElementRule er : recordRule.getElementRules()){
					if(!er.isIdentity()) continue;
					int columnIndex = data.getColumnIndex(er.getFieldName());
					// Identity fields missing from the result never suppress a row; only present
					// but empty values do.
					if(columnIndex == -1) continue;
					String value = row.get(columnIndex);
					if(er.isIdentity() && this.isNullOrEmpty(value)){
						hasContent = false;
					}
					
				}
				if(hasContent){
		            // When append is off, each row's fields are written straight onto the group
		            // element, so several rows write into that same element.
		            if(recordRule.isAppend()){
		            	rElement = doc.createElement(recordRule.getName());		            	
		            	element.appendChild(rElement);
		            }else
		            {
		              rElement = element;
		            }
		            
					for(ElementRule er : recordRule.getElementRules()){
						int columnIndex = data.getColumnIndex(er.getFieldName());
						if(columnIndex == -1) continue;
						Field field = data.getColumnField(er.getFieldName());
						if(field == null){
							throw new Exception("ExportStyle 錯誤 : 找不到Group『" + rule.getName() + "』描述中子Element 對應的Field:" + er.getFieldName());
						}
						String value = row.get(columnIndex);	
						OutputTypeHandler.setFieldValue(rsp, er.getAlias(), field, value, rElement);
					}					
				}
				
			}
		}else{
			// Recursion carries only this group's rows, so each nested level groups within its
			// parent group.
			generate(rsp,childRule, data, element, collection);
		}

	}
	
	
	/**
	 * Only null and "" count as empty; a value of " " is treated as content and the row is output.
	 */
	private boolean isNullOrEmpty(String value){
		if(value == null) return true;
		if(value.equals("")) return true;
		return false;
	}

}
