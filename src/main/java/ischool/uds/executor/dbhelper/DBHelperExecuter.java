package ischool.uds.executor.dbhelper;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.invoker.BatchInvoker;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.dbhelper3.invoker.ReturnSqlInvoker;
import ischool.dsa.dbhelper3.invoker.SqlOnlyInvoker;
import ischool.dsa.dbhelper3.invoker.action.ActionInvokerFactory;
import ischool.dsa.dbhelper3.preprocess.PreprocessHandler;
import ischool.dsa.dbhelper3.sqlgenerator.SqlGeneratorHandler;
import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.dbhelper3.variable.VariableFactory;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.executor.IExecutor;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 透過 Dbhelper3 進行執行動作的執行器
 * 
 * 
 */
public class DBHelperExecuter implements IExecutor {

	private Element _definition;
	private IServiceContext _context;
	private String _serviceName;

	@Override
	public void initialize(String serviceName, Element definition,
			IServiceContext serviceContext) {
		this._context = serviceContext;
		this._definition = definition;
		this._serviceName = serviceName;
	}

	@Override
	public void execute() {

		Element ruleElement = _definition;

		DBHelperContext dbContext = new DBHelperContext(_serviceName, _context);
		dbContext.setRuleElement(ruleElement);

		// Initialize Connection
		String dbName = XmlUtil.getElementText(ruleElement, "DBConnection")
				.trim();

		if (!dbName.equals("")) {

			if (!_context.getResources().contains(dbName))
				throw new DSAServiceException(_serviceName, "", "Resource 中找不到指定的 DBConnection : "
						+ dbName);

			Element dbElement = _context.getResources().get(dbName);
			dbContext.setConnection(dbElement);
		}

		// 取得 RequestRoot

		Element request = null;

		String reqRoot = dbContext.getRule().getRequestRoot();
		if (reqRoot.equalsIgnoreCase("Body"))
			request = _context.getDSRequest().getBody();
		else if (reqRoot.equalsIgnoreCase("BodyContent")
				|| reqRoot.equalsIgnoreCase(""))
			request = _context.getDSRequest().getContent();
		else {
			throw new DSAServerException(DSStatus.ServiceActivationError("不支援的 RequestRoot 值："
					+ reqRoot));
		}

		if (request == null)
			request = XmlUtil.createElement("Request");

		try {

			// Initialize Variables

			Element variableElement = XmlUtil.selectElement(ruleElement,
					"InternalVariable");

			List<Element> vs = XmlUtil.selectElements(variableElement,
					"Variable");
			for (Element ve : vs) {
				IVariable variable = VariableFactory.newInstance(ve, dbContext);
				dbContext.setVariable(variable);
			}

			// preprocess

			Element preprocessElement = XmlUtil.selectElement(ruleElement,
					"Preprocesses");

			PreprocessHandler ph = new PreprocessHandler(dbContext,
					preprocessElement);
			ph.doAllProcess();

			// prepare sql & invoke
			String action = XmlUtil.getElementText(ruleElement, "Action");
			SqlGeneratorHandler sqlHandler = new SqlGeneratorHandler(dbContext,
					action, request);

			List<String> sqlList = sqlHandler.listSQL();

			IInvoker invoker = null;

			if (XmlUtil.getElementText(ruleElement, "ExecuteType")
					.equalsIgnoreCase("sqlonly")) {
				invoker = new SqlOnlyInvoker(dbContext, sqlList);
			} else {
				if (dbContext.getServiceContext().getServerMode() == ServerMode.Develop)
					invoker = new ReturnSqlInvoker(action, dbContext, sqlList);
				else {
					if (request.hasAttribute("BatchID")) {
						invoker = new BatchInvoker(dbContext, sqlList);
					} else {
						invoker = ActionInvokerFactory.createInstance(action,
								dbContext, sqlList);
					}
				}
			}

			invoker.invoke();
			dbContext.commitConnection();
		} catch (Exception ex) {
			dbContext.rollbackConnection();

			DSAServiceException serviceException;

			if (ex instanceof DSAServiceException)
				serviceException = (DSAServiceException) ex;
			else
				serviceException = new DSAServiceException(_serviceName, "995",
						"DBHelper 發生未預期錯誤.", ex);

			throw serviceException;
		} finally {
			dbContext.closeConnection();
		}
	}
}
