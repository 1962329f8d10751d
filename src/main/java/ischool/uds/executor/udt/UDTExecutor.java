package ischool.uds.executor.udt;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.udt.delete.DeleteUDTExecutor;
import ischool.uds.executor.udt.insert.InsertUDTExecutor;
import ischool.uds.executor.udt.select.SelectUDTExecuter;
import ischool.uds.executor.udt.update.UpdateUDTExecutor;

import org.w3c.dom.Element;

public class UDTExecutor implements IExecutor {
	private Element _definition;
	private IServiceContext _context;
	private String _serviceName;

	@Override
	public void initialize(String serviceName, Element definition,
			IServiceContext context) {
		_definition = definition;
		_context = context;
		_serviceName = serviceName;
	}

	/*
	 * 服務 UserDefinedTable 執行的邏輯寫在這，根據 definition 的 Action 來呼叫Select、Insert、Update、Delete。
	 */
	@Override
	public void execute() {
		String action = XmlUtil.selectElement(_definition, "Action")
				.getTextContent();

		IExecutor serviceExecutor = null; //之後由動作內容抓這裡儲存的Instance，來執行Action。
		
		if (action.equalsIgnoreCase("select")) {//按照_Definition的action內容，建立對應的服務執行物件，放到serviceExecutor裡之後呼叫action動作
			serviceExecutor = new SelectUDTExecuter();//各服務對應的Java class都實作 IExecutor。
		} else if (action.equalsIgnoreCase("insert")) {
			serviceExecutor = new InsertUDTExecutor();
		} else if (action.equalsIgnoreCase("update")) {
			serviceExecutor = new UpdateUDTExecutor();
		} else if (action.equalsIgnoreCase("delete")) {
			serviceExecutor = new DeleteUDTExecutor();
		}

		if (serviceExecutor == null) {
			throw new UDSException("Not Support Action:" + action);
		}

		//取得對應的服務 instance，與設定資料後，透過serviceExecutor抓到的物件進行服務執行。
		serviceExecutor.initialize(_serviceName, _definition, _context);
		serviceExecutor.execute();	
	}
}
