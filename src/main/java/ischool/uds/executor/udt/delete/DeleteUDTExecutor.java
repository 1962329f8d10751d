/*
 * Deletes table records for a service request. It reads TableName and the optional
 * RequestRecordElement from the definition, then builds a Request document with one TableName
 * element per matching request record, each holding that record's generated condition. It copies
 * that Request into the response header, converts it to delete SQL through PhysicalAdapter and
 * runs it as a batch. The response content becomes a Response element whose Record child holds the
 * summed row count. initialize must run before execute, which reads the definition and context it
 * stores.
 */
package ischool.uds.executor.udt.delete;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.udt.condition.DefinitionConditionHandler;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.services.adapter.PhysicalAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeleteUDTExecutor implements IExecutor{

	private Element _definition;
	private IServiceContext _context;
	
	@Override
	public void execute() {
		XmlHelper definationHelper = new XmlHelper(_definition);
		// TableName is required; the UDSException stops execution before any connection is opened.
		if (!definationHelper.hasElement("TableName") )
			throw new UDSException("Definition 描述錯誤, 缺少必要節點 TableName");
		String responseRootName = "Response";
		DefinitionConditionHandler conditionHandler = new DefinitionConditionHandler(_context, _definition);
		//產生Request
		//<Request>
		//  <{TableName}>
		//    <Condition/>
		//  </{TableName}>
		//</Request>
		Element rootElement = XmlUtil.createElement("Request");
		Document reqDoc = rootElement.getOwnerDocument();
		//取得 TableName
		XmlHelper definitionHelper = new XmlHelper(_definition);
		String tableName = definitionHelper.getElementText("TableName");
		String requestRecordElement = definitionHelper.getElementText("RequestRecordElement");
		// With no request content, execution returns early, leaving the response header and
		// content unchanged.
		if ( _context.getDSRequest().getContent() == null )
			return;
		Element request = _context.getDSRequest().getContent();
		// An empty RequestRecordElement means request children are matched by the table name
		// itself; e.g. TableName Student selects child elements named Student.
		String recordName = requestRecordElement.isEmpty() ? tableName : requestRecordElement;
		for (int i = 0; i < request.getChildNodes().getLength(); i++) {
			Node node = request.getChildNodes().item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if ( node.getNodeName().equals( recordName ) ) {
					Element reqRecordElement=(Element) node;
					//刪除資料表名稱
					Element recordElement = reqDoc.createElement(tableName);
					rootElement.appendChild(recordElement);
					Element conditionElement = conditionHandler.generateConditoinFields(reqRecordElement);
					// When the handler returns null, the table element is still appended, but with
					// no condition inside it.
					if ( conditionElement != null ) {
						// The condition belongs to another document, so it is cloned and imported
						// into reqDoc before appending.
						Node conditionNode = reqDoc.importNode(conditionElement.cloneNode(true), true );
						recordElement.appendChild( conditionNode );
					}
				}
			}
		}
		Element headerElement = _context.getDSResponse().getHeader();
		Node reqNode = rootElement.cloneNode(true);
		Node newNode=headerElement.getOwnerDocument().importNode(reqNode, true);
		headerElement.appendChild(newNode);
		Element rsp = XmlUtil.createElement(responseRootName);
		Document doc = rsp.getOwnerDocument();
		
		Connection connection = _context.newDefaultConnection();
		try{

			IDMLEngine dml = UDTFactory.createDML(connection);
			//產生SQL
			PhysicalAdapter adapter = new PhysicalAdapter(connection);
			String[] sqls = adapter.convertDelete(rootElement);
			int[] counts = dml.batchDelete(sqls);
			Element countElement = doc.createElement("Record");
			int count =0 ;
			// Per-statement counts are summed; e.g. counts {2, 0, 1} give Record text 3.
			for( int rc : counts ) {
				count += rc;
			}
			countElement.setTextContent( String.valueOf( count ) );
			rsp.appendChild(countElement);
		} catch (Exception ex){
			throw new UDSException("執行UDT delete 時發生執行錯誤", ex);
		} finally {
			// A SQLException from close is swallowed, so closing cannot replace the result or the
			// UDSException being thrown.
			try{
				connection.close();
			}catch(SQLException e){}
		}
		//更新 Response
		_context.getDSResponse().setContent(rsp);
	}

	@Override
	public void initialize(String serviceName, Element definition, IServiceContext context) {
		_definition = definition;
		_context = context;
	}
}
