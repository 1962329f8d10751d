/*
 * Turns an insert request into UDT insert SQL and returns the new IDs. execute scans the request
 * content's direct child elements for records and asks DefinitionInsertFieldsHandler for each
 * record's column elements. Every record that yields columns becomes a table element under a
 * Request root, which PhysicalAdapter converts to SQL that runs as a batch on a new connection.
 * The NewID list comes from the UID values read just before and just after the batch. initialize
 * must run first, because it supplies the definition and context.
 */
package ischool.uds.executor.udt.insert;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.udt.insert.field.DefinitionInsertFieldsHandler;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.services.adapter.PhysicalAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InsertUDTExecutor implements IExecutor{

	private Element _definition;
	private IServiceContext _context;
	
	@Override
	public void execute() {
		XmlHelper definationHelper = new XmlHelper(_definition);
		if (!definationHelper.hasElement("TableName") )
			throw new UDSException("Definition 描述錯誤, 缺少必要節點 TableName");
		
		String responseRootName = "Response";
		DefinitionInsertFieldsHandler fieldHandler = new DefinitionInsertFieldsHandler(_context, _definition);
		//產生Request
		//<Request>
		//  <{TableName}>
		//    <Field/>
		//  </{TableName}>
		//</Request>
		Element rootElement = XmlUtil.createElement("Request");
		Document reqDoc = rootElement.getOwnerDocument();
		//取得 TableName
		XmlHelper definitionHelper = new XmlHelper(_definition);
		String tableName = definitionHelper.getElementText("TableName");
		String requestRecordElement = definitionHelper.getElementText("RequestRecordElement");
		// With no request content the method returns before any response content is set.
		if ( _context.getDSRequest().getContent() == null )
			return;
		Element request = _context.getDSRequest().getContent();
		String recordName = requestRecordElement.isEmpty() ? tableName : requestRecordElement;
		for (int i = 0; i < request.getChildNodes().getLength(); i++) {
			Node node = request.getChildNodes().item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if ( node.getNodeName().equals( recordName ) ) { //遇到要轉換的資料階層
					List<Element> fieldElements = fieldHandler.generateInsertFields((Element)node);
					// A record that yields no fields is skipped completely, so it adds no table
					// element and no SQL.
					if ( fieldElements.size() == 0 )
						continue;
					//產生資料表名稱
					Element recordElement = reqDoc.createElement(tableName);
					rootElement.appendChild(recordElement);
					//加入所有欄位
					for( Element rec : fieldElements ) {
						// Field elements come from the handler's own document, so each one is
						// cloned and imported into the request document before appending.
						Node recNode = reqDoc.importNode( rec.cloneNode(true) , true );
						recordElement.appendChild( recNode );
					}
				}
			}
		}
		Element rsp = XmlUtil.createElement(responseRootName);
		Document doc = rsp.getOwnerDocument();
		Connection connection = _context.newDefaultConnection();
		try{
			IDMLEngine dml = UDTFactory.createDML(connection);
			//產生SQL
			PhysicalAdapter adapter = new PhysicalAdapter(connection);
			String[] sqls = adapter.convertInsert(rootElement);
			//以新增前後的 UID 決定新 ID 的最小值與最大值
			int nid = dml.getNextUID();
			dml.batchInsert(sqls);
			int cid = dml.getCurrentUID();
			for(int newID = nid ; newID <= cid ; newID++) {
				Element newIDElement = doc.createElement("NewID");
				newIDElement.setTextContent( String.valueOf( newID ) );
				rsp.appendChild(newIDElement);
			}
			// An explicit commit is needed only when auto-commit is off; with auto-commit on, JDBC
			// commits each statement as it runs.
			if (!connection.getAutoCommit())
				connection.commit();
		} catch (Exception ex){
			// On any failure the response content is not replaced.
			throw new UDSException("執行UDT insert 時發生執行錯誤", ex);
		} finally {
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
