package ischool.dsa.dbhelper3.invoker;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.batch.IBatchHandler;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.utility.XmlUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 承接 SQL 並透過 IBatchHandler 批次執行.
 * IBatchItem 的 sequence 大致由 session number 與 count 組成,  以 15 個 bit 表示 session number, 以 Long 15 個 bit 表示 count.
 * SessionNumber                   SequenceNumber
 * [1] [2] [3] [4] [5] [6] [7] [8] [9] [A] [B] [C] [D] [E][ F] - [1] [2] [3] [4] [5] [6] [7] [8] [9] [A] [B] [C] [D] [E][ F]
 * 
 * Long : long 為 64 個 bit, 其中可用(正數) 63 個 bit, 若以 32767 整數表示,至少需要 15 個 bit,
 * 因此要將 SessionNumber 濾且以向左 shift 15 的位置儲存, 即 SessionNumber << 15
 */
public class BatchInvoker implements IInvoker {

	public static final String TEST_PATH = "D:/testDBHelper/Set/"; 
	
	private DBHelperContext _context;
	private List<String> _sqlList;
	
	public BatchInvoker(DBHelperContext context, List<String> sqlList) {
		_context = context;
		_sqlList = sqlList;
	}

	@Override
	public void invoke() {
			
		IServiceContext sc = _context.getServiceContext();
		int batchNumber = sc.getBatchNumber();
		String batchID = sc.getBatchID();

		IBatchProvider transProvider = null;
		try
		{
			Object contract = _context.getServiceContext().getContract();
			Method method = contract.getClass().getMethod("getBatchProvider");
			Object bpObject = method.invoke(contract);
			transProvider = (IBatchProvider) bpObject;
		}
		catch (Exception e)
		{
			//can not new batch provider
			throw new RuntimeException("can not create batch provider", e);
		}

		if (transProvider != null)
		{
			IBatchHandler transHandler = transProvider.createHandler();
			transHandler.initialize(batchID);
			for (int i = 0; i < _sqlList.size(); i++)
			{
				int sequence = (int) calc(batchNumber, i);
				transHandler.addBatch(sequence, _sqlList.get(i));
			}

			transHandler.addCompleted();
			
			Element succeedElement = XmlUtil.createElement("Succeed");
			succeedElement.setTextContent(Integer.toString(_sqlList.size()));
			_context.getServiceContext().getDSResponse().setContent(succeedElement);
		}
		
	}
	
	// 高位為 batch number, 低 15 bit 為序號
	private long calc(long high, long low)
	{
		long shifted = high << 15;
		return shifted | low;
	}

}
