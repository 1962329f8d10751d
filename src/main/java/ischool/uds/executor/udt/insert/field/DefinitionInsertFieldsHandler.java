/*
 * Builds the column elements for one inserted record from the definition's FieldList. The
 * constructor parses each Field into an InsertField keyed by its Source and rejects the targets
 * uid and last_update. generateInsertFields is then called once per request record. For each
 * record it picks the node that holds the fields and checks required fields. It then emits
 * elements in this order: element-input request fields, attribute-input fields, internal
 * variables. Converters for element-input fields and variable values are cached on the instance
 * and reused for later records.
 */
package ischool.uds.executor.udt.insert.field;

import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.dbhelper3.variable.VariableFactory;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.udt.converter.ConverterProvider;
import ischool.uds.executor.udt.converter.IConverter;
import ischool.uds.executor.udt.input.InputTypeValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefinitionInsertFieldsHandler {
	//所有Field清單, 與他的原始名稱對應
	private HashMap<String, InsertField> _fields = new HashMap<String, InsertField>();
	//Data Table 中 Fields 的來源結點
	private String _fieldSource;
	//Definition 檔案
	private Element _definition;
	//轉換器
	private HashMap<String, IConverter> _converters;
	private IServiceContext _context;
	//內部變數
	private HashMap<String, String> _variableValues;
	/**
	 * InternalVariable section of the definition, searched by name for each variable field.
	 */
	private Element _variableElement;
			
	/**
	 * Throws UDSException when FieldList is missing or a field targets a reserved column.
	 */
	public DefinitionInsertFieldsHandler(IServiceContext context, Element definition) {
		_definition = definition;
		_context = context;
		//取得 Fields 標籤
		XmlHelper definitionHelper = new XmlHelper(definition);
		Element fieldHandlerElement = definitionHelper.getElement("FieldList");
		if ( fieldHandlerElement == null )
			throw new UDSException("Definition 中缺少必要的『FieldList』節點");
		// DOM getAttribute returns "" for an absent attribute, and "" means field values are read
		// directly from the record element.
		_fieldSource = fieldHandlerElement.getAttribute("Source");
		//存放所有Fields, 無相對應 Request 之欄位將不會列入執行
		for (Element fieldElement : XmlUtil.selectElements(fieldHandlerElement, "Field")) {
			// A Field whose parsing throws is dropped without error, and a later Field with the
			// same Source replaces an earlier one in the map.
			try{
				InsertField field = new InsertField(fieldElement);
				_fields.put(field.getSource(), field);
			}catch(Exception ex){
			}
		}
		for( InsertField field : _fields.values() ) {
			// The comparison ignores case, so a Target of "UID" or "Last_Update" is rejected as
			// well.
			if ( field.getTarget().equalsIgnoreCase("uid") || field.getTarget().equalsIgnoreCase("last_update") )
				throw new UDSException("Field Target 不可使用 uid 與 last_update 保留字");
		}
		// Caches start empty for each handler and persist across generateInsertFields calls.
		_converters = new HashMap<String, IConverter>();
		_variableValues = new HashMap<String, String>();
		_variableElement = definitionHelper.getElement("InternalVariable");
	}
	
	/**
	 * 產生 FieldElement集合
	 * @param requestRecordElement
	 */
	public List<Element> generateInsertFields(Element requestRecordElement) {
		ArrayList<Element> fieldElements = new ArrayList<Element>();
		//產生XML Node
		Document doc = null;
		try{
			// Output elements live in this standalone document, which is why callers must import
			// them.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}catch(Exception ex){}
		//決定要將FieldHandler指向request的來源
		Node recordFieldNode = null;
		if ( !_fieldSource.equals("") ) {
			// When several children carry the _fieldSource name, the last one wins, because each
			// match overwrites recordFieldNode.
			for (int j = 0; j < requestRecordElement.getChildNodes().getLength() ; j++) {
				Node n = requestRecordElement.getChildNodes().item(j);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					if ( n.getNodeName().equals( _fieldSource ) )
						recordFieldNode = n;
				}
			}
			//若無法再Request中找到對應來源, 則不會轉換此筆紀錄
			if ( recordFieldNode == null ) 
				return fieldElements;
		} else
			recordFieldNode = requestRecordElement;
		//####################################################################
		//檢查 Request 小孩是否存在所有的 Required 欄位
		for( InsertField field : _fields.values() ) {
			// An attribute-input field counts as present when the field node has that attribute;
			// otherwise a field is present only through a child element with its Source name.
			boolean contain = field.getInputType().equalsIgnoreCase("attribute") && ((Element)recordFieldNode).hasAttribute(field.getSource());
			if ( field.isRequired() ) {
				for (int j = 0; j < recordFieldNode.getChildNodes().getLength() ; j++) {
					Node fieldNode = recordFieldNode.getChildNodes().item(j);
					//找尋這個 Request 的子結點是否有 Required
					if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
						String fieldName = fieldNode.getNodeName();
						if ( fieldName.equals( field.getSource() ) ) {
							contain = true;
						}
					}
				}
				//若不存在 Required 欄位, 則故意讓整個 Service 執行錯誤
				if ( !contain )
					throw new UDSException("缺少必要的Field:" + field.getSource() + "。");
			}
		}
		//####################################################################
		//徹底走完 Request 小孩清單, 並對相對於 DefinintionField 定義欄位做轉換
		for (int j = 0; j < recordFieldNode.getChildNodes().getLength() ; j++) {
			Node fieldNode = recordFieldNode.getChildNodes().item(j);
			if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
				String fieldName = fieldNode.getNodeName();
				// Child elements whose names are not a Source in FieldList are ignored; a repeated
				// child element yields a repeated column.
				if ( _fields.containsKey( fieldName ) ) {
					InsertField field = _fields.get( fieldName );
					// Variable and attribute-input fields are skipped here because the two loops
					// below produce them.
					if( field.getSourceType().equalsIgnoreCase("variable") || field.getInputType().equalsIgnoreCase("attribute"))
						continue;
					//定義 FieldElement
					Element udtFieldElement = doc.createElement(field.getTarget());
					//產生值
					String value = InputTypeValueProvider.getValue(field, (Element)fieldNode);
					//檢查空值
					if(value.equals("")) {
						// The replacement, "NULL" unless EmptyReplacement says otherwise, is
						// applied before conversion, so the converter receives it.
						value = field.getEmptyReplacement();
					}
					//轉換值
					IConverter converter;
					// Converters are cached by Source, so each one is obtained once per handler
					// and reused for every record.
					if ( !_converters.containsKey(field.getSource()) ) {
						converter = ConverterProvider.getConverter( _definition, field.getConverter() );
						_converters.put(field.getSource(), converter);
					} else {
						converter = _converters.get(field.getSource());
					}
					value = converter.convert( value );
					udtFieldElement.setTextContent( value );
					//加入
					fieldElements.add(udtFieldElement);
				}
			}
		}
		//InputType 為 Attribute 的欄位, 值取自記錄元素的屬性
		for( InsertField field : _fields.values() ) {
			// An absent attribute yields no column at all, while a present but empty attribute
			// gets the EmptyReplacement value.
			if( !field.getInputType().equalsIgnoreCase("attribute") || !((Element)recordFieldNode).hasAttribute(field.getSource()) )
				continue;
			String value = InputTypeValueProvider.getValue(field, (Element)recordFieldNode);
			if(value.equals(""))
				value = field.getEmptyReplacement();
			Element fieldElement = doc.createElement(field.getTarget());
			// This path fetches a converter on each use instead of using the _converters cache.
			fieldElement.setTextContent(ConverterProvider.getConverter(_definition, field.getConverter()).convert(value));
			fieldElements.add(fieldElement);
		}
		//走訪所有內部變數
		for( InsertField field : _fields.values() ) {
			if( !field.getSourceType().equalsIgnoreCase("Variable"))
				continue;
			else {
				String value ="";
				// A variable is evaluated at most once per handler, and every later record gets
				// the cached value.
				if(_variableValues.containsKey(field.getSource())) {
					value = _variableValues.get(field.getSource());
				} else {
					Element variableElement = XmlUtil.selectElementByAttribute(_variableElement,"Variable","Name",field.getSource());
					if ( variableElement == null )
						throw new UDSException("Definition 描述錯誤, Field 中含有未定義的 InternalVariable :" + field.getSource());
					IVariable variable = VariableFactory.newInstance(variableElement,_context);
					value = variable.getVariable();
					_variableValues.put(field.getSource(), value);
				}
				
				Element fieldElement = doc.createElement(field.getTarget());
				// Variable values skip both EmptyReplacement and any converter.
				fieldElement.setTextContent(value);
				fieldElements.add(fieldElement);
			}
		}
		return fieldElements;
	}
}
