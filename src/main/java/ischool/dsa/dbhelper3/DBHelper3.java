/*
 * Runs a rule-driven database service. execute reads the resource name from the service
 * description given to setServiceEntity, so that setter must be called first. run then loads the
 * rule, prepares a DBHelperContext, and carries the request through internal variables,
 * preprocessing, SQL generation and an invoker. The context's connection opens on demand, is
 * committed after a successful invoke, rolled back on failure and closed in every case.
 */
package ischool.dsa.dbhelper3;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.BatchInvoker;
import ischool.dsa.dbhelper3.invoker.IInvoker;
import ischool.dsa.dbhelper3.invoker.ReturnSqlInvoker;
import ischool.dsa.dbhelper3.invoker.SqlOnlyInvoker;
import ischool.dsa.dbhelper3.invoker.action.ActionInvokerFactory;
import ischool.dsa.dbhelper3.preprocess.PreprocessHandler;
import ischool.dsa.dbhelper3.sqlgenerator.SqlGeneratorHandler;
import ischool.dsa.dbhelper3.variable.IVariable;
import ischool.dsa.dbhelper3.variable.VariableFactory;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.utility.XmlUtil;

import java.util.List;

import org.w3c.dom.Element;

public class DBHelper3 implements IServiceHandler {

	private ServiceEntity service;

	public void run(IServiceContext serviceContext, String serviceName, String resourceName) {
		serviceContext.log("----------- 開始執行 DBHelper -----------");

		// 檢查規則檔
		Element ruleElement = serviceContext.getResources().get(resourceName);
		// A missing rule is reported before any context or connection exists, so nothing needs
		// cleanup.
		if (ruleElement == null)
			DBHelperError.RESOURCE_NOT_FOUND.throwException(this, "Resource not found : " + resourceName);

		DBHelperContext dbContext = new DBHelperContext(serviceName, serviceContext);
		dbContext.setRuleElement(ruleElement);
		
		// DB Connection
		String dbName = XmlUtil.getElementText(ruleElement, "DBConnection").trim();
		// An empty DBConnection leaves the context without a connection element, so it falls back
		// to the service context's default connection when one is first needed.
		if (!dbName.equals("")) {
			if (!serviceContext.getResources().contains(dbName))
				DBHelperError.DBCONNECTION_NOT_FOUND.throwException(this, "DBConnection not found in resource : " + dbName);

			Element dbElement = serviceContext.getResources().get(dbName);
			dbContext.setConnection(dbElement);
		}
		serviceContext.log("DBHelper DBConnection 準備完成");

		// 取得呼叫端指定的資料
		Element request = serviceContext.getDSRequest().getContent();
		// A request without content is replaced by an empty Request element, so the SQL generator
		// always gets an element.
		if (request == null)
			request = XmlUtil.createElement("Request");

		try {
			// -----------------
			// 建立內部變數值
			// -----------------
			Element variableElement = XmlUtil.selectElement(ruleElement, "InternalVariable");
			// Variables are registered in rule order, and a later Variable with the same name
			// replaces the earlier one in the context.
			for (Element ve : XmlUtil.selectElements(variableElement, "Variable")) {
				// 記錄內部變數
				IVariable variable = VariableFactory.newInstance(ve, dbContext);
				dbContext.setVariable(variable);
			}
			serviceContext.log("Internal Variable 準備完成");

			// -----------------
			// Preprocess
			// -----------------
			Element preprocessElement = XmlUtil.selectElement(ruleElement, "Preprocesses");
			PreprocessHandler ph = new PreprocessHandler(dbContext, preprocessElement);
			ph.doAllProcess();
			serviceContext.log("Preprocess 處理完成");

			// -----------------
			// 產生 SQL
			// -----------------
			String action = XmlUtil.getElementText(ruleElement, "Action");
			SqlGeneratorHandler sqlHandler = new SqlGeneratorHandler(dbContext, action, request);
			List<String> sqlList = sqlHandler.listSQL();
			serviceContext.log("SQLList 產生完畢");
			if (sqlList.size() > 0)
				serviceContext.log("第一筆 SQL : " + sqlList.get(0));

			// 決定 Invoker 類型
			IInvoker invoker = null;
			// The checks are ordered. ExecuteType sqlonly wins even in Develop mode, and Develop
			// mode returns the SQL instead of running the action. Batch processing comes next, and
			// only otherwise does the Action name pick the invoker.
			if (XmlUtil.getElementText(ruleElement, "ExecuteType").equalsIgnoreCase("sqlonly"))
				invoker = new SqlOnlyInvoker(dbContext, sqlList);
			else if (dbContext.getServiceContext().getServerMode() == ServerMode.Develop)
				invoker = new ReturnSqlInvoker(action, dbContext, sqlList);
			else if (dbContext.getServiceContext().isBatchProcess()) 
				invoker = new BatchInvoker(dbContext, sqlList);
			else
				// 依據 Action 實體化 Invoker
				invoker = ActionInvokerFactory.createInstance(action, dbContext, sqlList);
			
			serviceContext.log("Invoker : " + invoker.getClass().getName());
			
			invoker.invoke();

			// Commit happens only after invoke returns without throwing. The context sets
			// auto-commit off, so all statements of the call form one unit.
			dbContext.commitConnection();

		} catch (DSAServiceException ex) {
			serviceContext.log("DBHelper 執行時發生錯誤 : " + ex.getMessage());
			dbContext.rollbackConnection();
			// Service exceptions are rethrown unchanged after rollback, while any other exception
			// below is wrapped as UNHANDLE_ERROR.
			throw ex;
		} catch (Exception ex) {
			serviceContext.log("DBHelper 執行時發生錯誤 : " + ex.getMessage());
			dbContext.rollbackConnection();
			DBHelperError.UNHANDLE_ERROR.throwException(this, ex);
		} finally {
			// The context's commit, rollback and close each return at once when no connection was
			// ever opened, so this is a no-op if the rule never touched the database.
			dbContext.closeConnection();
			serviceContext.log("----------- DBHelper 執行完畢 -----------");
		}
	}

	@Override
	public void execute(IServiceContext context) {
		Element sd = this.service.getServiceDescription();
		Element handler = XmlUtil.selectElement(sd, "Handler");
		String resourceName = XmlUtil.getElementText(handler, "ResourceName");
		// Only the presence of the Resources element is checked; ResourceName is read above
		// without validation.
		if (!XmlUtil.hasElement(handler, "Resources"))
			DBHelperError.RESOURCE_NOT_FOUND.throwException("Element 'Resources' Not Exist");

		String srvName = this.service.getName();
		if (srvName == null)
			DBHelperError.SERVICE_NAME_EMPTY.throwException(this);
		run(context, srvName, resourceName);
	}

	@Override
	public void setServiceEntity(ServiceEntity serviceEntity) {
		this.service = serviceEntity;
	}
}
