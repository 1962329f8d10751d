package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.action.select.OutputTypeHandler;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.XmlUtil;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * 沒有 ExportStyle 的時候，產生的預設 Element 物件
 *
 */
public class BasicElementGenerator implements IElementGenerator {
	
	private String _recordElement;
	private Result _data;
	private DBHelperContext _context;
	
	public BasicElementGenerator(DBHelperContext context , Result data, String recordElement){
		_data = data;
		_recordElement = recordElement;
		_context = context;
	}

	@Override
	public void generate(DSResponse rsp) {
		String[] paths = _recordElement.split("/");
		String rootElementName = paths[0];
		_context.getServiceContext().log("RecordElement : " + _recordElement);
		try{
			
			if (rootElementName.isEmpty() || rootElementName.equals(".")) {// Root = RecordElement
				_context.getServiceContext().log("RootElementName is empty : " + rootElementName);
				Element rootElement = rsp.getBody();	
				Iterator<ResultRow> io = _data.getResultRows().iterator();
				
				if (io.hasNext()) {
					ResultRow row = io.next();
					OutputTypeHandler.setRow(rsp, rootElement, row, _data);
				}

			}else if(paths.length == 1){
				_context.getServiceContext().log("根節點就是資料節點");
				Element rootElement = XmlUtil.addElement(rsp.getBody(),
						rootElementName);
				Iterator<ResultRow> io = _data.getResultRows().iterator();
				
				if (io.hasNext()) {
					ResultRow row = io.next();
					OutputTypeHandler.setRow(rsp, rootElement, row, _data);
				}

			}else{
				_context.getServiceContext().log("根節點不是資料節點");
				Element rootElement = XmlUtil.addElement(rsp.getBody(),
						rootElementName);
				String elementName = paths[1].trim();

				for(ResultRow row : _data.getResultRows()){
					Element recElement = XmlUtil.addElement(rootElement,
							elementName);						
					OutputTypeHandler.setRow(rsp, recElement, row, _data);
				}
			}
			
			
			

		}catch(Exception ex){
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this, ex);
		}
		

	}


}
