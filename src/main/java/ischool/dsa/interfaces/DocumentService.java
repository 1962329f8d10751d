/*
 * Base for services written as Java classes. setUp copies the request, response, contract, client,
 * user and resources from the IServiceContext into protected fields and keeps the context. Every
 * helper method forwards to that stored context, so setUp must run before execute or any helper is
 * called.
 */
package ischool.dsa.interfaces;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.batch.IBatchHandler;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.dma.notify.Notification;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;

import java.sql.Connection;

/**
 * 以 Java 方法實作服務的基底類別，setUp 時將服務環境的內容放到欄位中供子類別使用。
 */
public abstract class DocumentService implements IDocumentService
{
	protected DSRequest request;
	protected DSResponse response;
	protected Object contract;
	protected IClientInfo clientInfo;
	protected IUserInfo userInfo;
	protected IResourceProvider resources;

	private IServiceContext _context;

	@Override
	public void setUp(IServiceContext context) {
		_context = context;
		request = context.getDSRequest();
		response = context.getDSResponse();
		contract = context.getContract();
		clientInfo = context.getClientInfo();
		userInfo = context.getUserInfo();
		resources = context.getResources();
	}

	/**
	 * 預設的服務進入點，子類別覆寫此方法。
	 */
	public void execute() {
	}

	public IServiceContext getRawContext() {
		return _context;
	}

	public void disableLog() {
		// Turns logging off through the context for the current call.
		_context.setLogEnabled(false);
	}

	public void log(String message) {
		_context.log(message);
	}

	public Connection newDefaultConnection() {
		return _context.newDefaultConnection();
	}

	public boolean isBatchProcess() {
		return _context.isBatchProcess();
	}

	/**
	 * 將 SQL 加入批次，序號高位為 BatchNumber，低 15 bit 為順序 (同 BatchInvoker)。
	 */
	public void addBatch(String... sqls) {
		// A null provider means the contract has no batch support. The call then fails with an
		// empty error code.
		IBatchProvider provider = _context.getBatchProvider();
		if (provider == null)
			throw new DSAServiceException(this, "", "Contract does not support batch.");

		IBatchHandler handler = provider.createHandler();
		handler.initialize(_context.getBatchID());
		long batchNumber = _context.getBatchNumber();
		for (int i = 0; i < sqls.length; i++)
			handler.addBatch((int) ((batchNumber << 15) | i), sqls[i]);
		// addCompleted is called only after every SQL of this call has been added.
		handler.addCompleted();
	}

	public Notification checkNotify(String key, String version) {
		return _context.checkNotify(key, version);
	}

	public void notify(String key, String version, String info) {
		_context.notify(key, version, info);
	}
}
