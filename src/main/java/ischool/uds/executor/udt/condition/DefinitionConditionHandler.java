package ischool.uds.executor.udt.condition;

import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.dbhelper3.variable.VariableFactory;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.udt.condition.comparer.ComparerConverterFactory;
import ischool.uds.executor.udt.condition.comparer.IComparerConverter;
import ischool.uds.executor.udt.converter.ConverterProvider;
import ischool.uds.executor.udt.converter.IConverter;

import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Condition 處理。
 */
public class DefinitionConditionHandler {

	private HashMap<String, Condition> _conditions;
	private String _sourceElementName;
	private Element _variablesElement;
	private IServiceContext _context;
	private Element _definition;
	
	/**
	 * 建構子，並初始化 Condition。
	 */
	public DefinitionConditionHandler(IServiceContext context, Element definition)
	{
		_context = context;
		_definition = definition;
		
		//Key 為 Source，Value 為 Condition
		_conditions = new HashMap<String, Condition>();
		
		//取出 Conditions
		Element conditionNode = XmlUtil.selectElement(definition, "Conditions");
		
		if(conditionNode == null)
		{
			return;
		}
		
		//確認 Conditions 是否有 Source 屬性
		if(!conditionNode.hasAttribute("Source")){
			throw new UDSException("Definition 定義錯誤, Conditions 必須有 Source 屬性。");
		}
		_sourceElementName = conditionNode.getAttribute("Source");
		
		//InternalVariable
		_variablesElement = XmlUtil.selectElement(definition, "InternalVariable");
		
		//抓每個 Condition 的設定。
		for(Element conditionElement : XmlUtil.selectElements(conditionNode, "Condition"))
		{
			try
			{
				Condition condition = new Condition(conditionElement);//new就初始化每個Condition設定了
				_conditions.put(condition.getSource(), condition);//以Source為Key，Conditon物件為值，放到_conditions裡。
			}catch(Exception ex){}
		}
		
	}
	
	public Collection<Condition> getConditions()
	{
		return _conditions.values();
	}
	
	/**
	 * 讀取請求的 Condition 欄位。
	 */
	public Element generateConditoinFields(Element request){
		
		//先加入由內部變數產生的條件。
		Element conditionElement = generateInternalCondition();
		Document rspDoc;
		if(conditionElement == null)
		{
			conditionElement = XmlUtil.createElement("Condition");
			rspDoc = conditionElement.getOwnerDocument();
		}
		else
		{
			rspDoc = conditionElement.getOwnerDocument();	
		}
		//是否需要在 request 裡驗證這些規則。
		for(Condition condition : _conditions.values()){
			//所有必填項目查核，但是 sourceType = variable 的，不能在此查核，因為值不來自 request。
			if(condition.isRequired() && !condition.getSourceType().equalsIgnoreCase("variable")){
				if(request == null){
					throw new UDSException("Request中缺少必要條件:" + condition.getSource());
				}else{
					Element reqConditionElement = XmlUtil.selectElement(request, _sourceElementName);
					//Request 中沒有條件元素
					if(reqConditionElement == null){
						throw new UDSException("Request中缺少必要條件:" + condition.getSource());
					}else{
						if(reqConditionElement.getElementsByTagName(condition.getSource()).getLength() == 0){
							throw new UDSException("Request中缺少必要條件:" + condition.getSource());
						}
					}
				}
			}
		}
		
		if(request == null)
			return conditionElement;
		if(_sourceElementName == null)
			return conditionElement;
		
		//取得 request 中的條件元素，接下來在裡面抓條件。
		Element reqConditionElement;
		if(!_sourceElementName.equalsIgnoreCase(""))
			reqConditionElement = XmlUtil.selectElement(request, _sourceElementName);
		else
			reqConditionElement = request;
		
		//request 中沒有條件元素時直接回傳。
		if(reqConditionElement == null)
			return conditionElement;
		
		//取出 request 裡條件元素的所有內部項目。
		for(int i=0; i< reqConditionElement.getChildNodes().getLength(); i++)
		{
			Node statementNode = reqConditionElement.getChildNodes().item(i);
			
			//只是看標籤內容，而不看中間是否有空行，或非標籤元素，只抓標籤。
			if(statementNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			
			Element statementElement = (Element)statementNode;
			
			Element convertedElement = convertToUDTStatement(statementElement);
			
			//將轉換後的條件加入conditionElement裡。
			if(convertedElement != null)
			{
				Node ce = rspDoc.importNode(convertedElement.cloneNode(true), true);
				conditionElement.appendChild(ce);	
			}
			
			
		}
		
		return conditionElement;
	}

	/**
	 * 將 request 的條件敘述轉換成 UDT 敘述。
	 */
	private Element convertToUDTStatement(Element statementElement)
	{
		String statementName = statementElement.getNodeName();//抓條件內的標籤名稱，以分辨是And, Or, Not, 或欄位條件。
		
		if(statementName.equalsIgnoreCase("and"))
		{
			return convertStatement("And", statementElement);
		}
		else if(statementName.equalsIgnoreCase("or"))
		{
			return convertStatement("Or", statementElement);
		}
		else if(statementName.equalsIgnoreCase("not"))
		{
			return convertStatement("Not", statementElement);
		}
		else
		{
			//定義中不存在的條件
			if(!_conditions.containsKey(statementName))
				return null;
			
			Condition condition = _conditions.get(statementName);
			
			//以 variable 取代的值，不該來自 request
			if(condition.getSourceType().equalsIgnoreCase("variable")){
				return null;
			}

			//創建 Comparer 物件。
			IComparerConverter comparerConverter = ComparerConverterFactory.createInstance(condition);
			
			//依定義的 Converter 轉換值。
			String value = statementElement.getTextContent(); //取值
			IConverter valueConverter = ConverterProvider.getConverter(_definition, condition.getConverter());
			value = valueConverter.convert(value);
			statementElement.setTextContent(value);
			
			//轉換成 UDT 的敘述句。
			return comparerConverter.convert(condition, statementElement);
		}
	}
	
	/**
	 * Condition 條件式。
	 */
	private Element convertStatement(String statementName, Element statementElement)
	{	
		Element element = null;
		
		if(statementName.equalsIgnoreCase("and"))
		{
			element = XmlUtil.createElement("And");
		}
		else if(statementName.equalsIgnoreCase("or"))
		{
			element = XmlUtil.createElement("Or");
		}
		else if(statementName.equalsIgnoreCase("not"))
		{
			 element = XmlUtil.createElement("Not");
		}
		else
		{
			throw new UDSException("不支援的Statement :" + statementName);
		}
		
		for(int i=0; i< statementElement.getChildNodes().getLength(); i++)
		{
			Node subNode = statementElement.getChildNodes().item(i);
			
			//只是看標籤內容，而不看中間是否有空行，或非標籤元素，只抓標籤。
			if(subNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			
			Element subElement = (Element)subNode;
			
			//取得條件
			Element resultElement = convertToUDTStatement(subElement);
			
			//條件有可能非定義內的欄位條件，因此可能回傳 null 。
			if(resultElement != null)
			{
				XmlUtil.appendElement(element, resultElement);
			}
		}
		
		return element;
	}
	
	/**
	 * 加入 ISchool 內部的判斷條件或值。
	 */
	private Element generateInternalCondition()
	{
		Element conditionElement = XmlUtil.createElement("Condition");
		
		//是否存在由內部變數產生的 Condition
		Boolean hasInternalCondition = false;
		
		for(Condition condition : _conditions.values())
		{
			//必須為 sourceType Variable。
			if(!condition.getSourceType().equalsIgnoreCase("variable")) 
			{
				continue;
			}
			
			//取出定義中的變數。
			Element ve = XmlUtil.selectElementByAttribute(_variablesElement, "Variable", "Name", condition.getSource());
			if(ve == null)
			{
				throw new UDSException("Definition 描述錯誤, Condition 中含有未定義的 InternalVariable :" + condition.getSource());
			}
			
			//建構出變數物件，並取得變數內容。
			IVariable v = VariableFactory.newInstance(ve, _context);
			
			String value = v.getVariable();
			
			/*
			 * 以 Target 為名建立元素並放入變數值，再經 comparer 轉換後加入 Condition，ex:
			 * <Condition>
			 * 	<value>ABCD</value>  ==> 變數與 comparer 的運算結果。
			 * </Condition>
	         */
			Element subElement = conditionElement.getOwnerDocument().createElement(condition.getTarget());
			subElement.setTextContent(value);
			
			IComparerConverter converter = ComparerConverterFactory.createInstance(condition.getComparer());
			 
			Element resultElement = converter.convert(condition, subElement);
			
			XmlUtil.appendElement(conditionElement, resultElement);
			
			hasInternalCondition = true;
		}
		if(hasInternalCondition)
		{
			return conditionElement;
		}
		
		return null;
	}
}
