/*
 * Handles one service call from start to finish. executeSync parses the HTTP request into a
 * RequestHelper. generateResponse finds the application, contract and service, decrypts the
 * request, authenticates it, runs the service handler and encrypts the result. executeSync then
 * writes the response through the chosen response handler, or it redirects. Failures while parsing
 * or serving are written into the DSResponse as status, fault and error details by handleError and
 * its helpers. One Logger goes through the whole call and is saved when it ends. If the server
 * handler is a SharedServiceServerHandler, spyRequest and unspyRequest wrap the call.
 */
package ischool.dsa;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.security.crypto.CryptoHandlerFactory;
import ischool.dsa.security.crypto.ICryptoHandler;
import ischool.dsa.security.crypto.NoneCryptoHandler;
import ischool.dsa.server.Server;
import ischool.dsa.service.handler.ServiceHandlerFactory;
import ischool.dsa.service.response.DSResponseHandler;
import ischool.dsa.service.response.IResponseHandler;
import ischool.dsa.service.response.ResponseHandlerFactory;
import ischool.dsa.sharedservices.SharedServiceServerHandler;
import ischool.dsa.utility.DSFault;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.request.IRequestHelper;
import ischool.dsa.utility.request.RequestHelper;
import ischool.uds.exception.UDSException;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class DSARunnable {
	private AsyncContext _context;
	private String _method;
	/**
	 * Each executeSync call replaces this, together with _method, so one instance must not serve
	 * two calls at the same time.
	 */
	private Logger _logger;

	public DSARunnable(AsyncContext ctx, String method) {
		this._context = ctx;
		this._method = method;
		// 5 * 60 * 1000 = 300000 ms, which gives the async context five minutes.
		_context.setTimeout(5 * 60 * 1000);
	}

	public DSARunnable() {
	}

	public void executeSync(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String method) {
		this._method = method;
		this._logger = new Logger();
		try {
			_logger.log("接收 HttpRequest, 方式為 : " + _method);
			_logger.initialize();
			RequestHelper requestHelper = null;
			DSResponse response = new DSResponse();
			IResponseHandler responseHandler = new DSResponseHandler();
			// Set when the request cannot be parsed. The error status that handleError wrote then
			// stays in response, generateResponse is skipped, and the default DSResponseHandler
			// writes the error.
			boolean hasError = false;
			try {
				requestHelper = new RequestHelper(httpServletRequest, httpServletResponse, _method, _logger);
				// The shared-service handler is given the helper here, and the finally block calls
				// unspyRequest on every outcome.
				if (Server.getServerHandler() instanceof SharedServiceServerHandler) {
					((SharedServiceServerHandler) Server.getServerHandler()).spyRequest(requestHelper);
				}
			} catch (Exception ex) {
				handleError(ex, response, _logger);
				hasError = true;
			}

			if (!hasError) {
				_logger.log("Http Request 處理完成");
				DSRequest dsRequest = requestHelper.getDSRequest();
				// The identity comes from the LogID request parameter. generateResponse later
				// echoes logger.getIdentity() back in the response header when logging is enabled.
				_logger.setIdentity(dsRequest.getParameter("LogID"));
				_logger.setApplication(requestHelper.getApplicationName());
				_logger.setTargetContract(requestHelper.getContractName());
				_logger.setServerInfo(requestHelper.getServerInfo());
				// 產生回應結果
				ResponseContext responseContext = generateResponse(requestHelper, _logger);
				responseHandler = responseContext.getResponseHandler();
				response = responseContext.getResponse();
				// The logger keeps the XML from before encryption, not the possibly encrypted
				// response that the client receives.
				_logger.setDSResponse(responseContext.getOriginalResponse());
			}

			// 輸至 Output Stream
			String redirect = response.getParameter("redirect");
			// 只轉向本站內的位址；帶有 scheme 或主機 (//host) 的位址不轉向，照常輸出回應
			if (redirect.replaceAll("[\\x00-\\x20]", "").matches("(?s)[a-zA-Z][\\w+.-]*:.*|[/\\\\]{2}.*"))
				redirect = "";
			try {
				if (redirect.isEmpty()) {
					// ProcessTime is added only when there is no redirect. It is added after the
					// whole response is built, so it covers parsing and service execution.
					_logger.frozen();
					Element header = response.getHeader();
					XmlUtil.addElement(header, "ProcessTime", String.valueOf(_logger.getProcessTime()));
					responseHandler.response(httpServletResponse, response);
				} else {
					_logger.log("Redirect to : " + redirect);
					httpServletResponse.sendRedirect(redirect);
				}
			} catch (IOException ex) {
				// The IOException from writing or redirecting is rethrown unchecked. The finally
				// block still saves the log.
				throw new RuntimeException(ex);
			}
			_logger.log("處理完成");
		} finally {
			_logger.save();
			if (Server.getServerHandler() instanceof SharedServiceServerHandler) {
				((SharedServiceServerHandler) Server.getServerHandler()).unspyRequest();
			}
		}
	}

	/**
	 * Throwables raised from context creation up to handler selection are caught and become an
	 * error response. The returned ResponseContext holds the response, the pre-encryption XML
	 * (empty if the service did not finish) and the handler.
	 */
	public ResponseContext generateResponse(IRequestHelper requestHelper, Logger logger) {
		DSResponse response = new DSResponse();
		IResponseHandler responseHandler = new DSResponseHandler();
		IService service = null;
		IDSARuntimeContext context = null;
		ICryptoHandler cryptoHandler = new NoneCryptoHandler();
		String originalResponse = "";
		// Becomes true only after the request has been decrypted. Only then is an error response
		// encrypted, so a failure before decryption returns a plain error response.
		boolean encoded = false;
		try {
			context = requestHelper.createServiceContext();
			// The context gets the logger before the null check, so a null logger reaches the
			// context as null while a new Logger is used locally.
			context.setLogger(logger);
			if (logger == null) {
				logger = new Logger();
			}

			// 取出 Application
			IApplication application = Server.getApplication(requestHelper.getApplicationName());
			// Checks run in this order: application exists, enabled, not expired, contract exists,
			// contract enabled. Each failure throws a DSAServerException whose DSStatus
			// handleError copies into the response.
			if (application == null)
				throw new DSAServerException(DSStatus.ApplicationNotFound("Application Not found:" + requestHelper.getApplicationName()));
			else
				logger.log("取出 Application : " + application.getName());

			// 確認 Application 是否啟用
			if (!application.enabled()) {
				throw new DSAServerException(DSStatus.ApplicationDisabled());
				// 確認 Application 是否過期
			} else if (application.expired()) {
				throw new DSAServerException(DSStatus.ApplicationExpired());
			}

			// 取出 Contract
			IContract contract = application.getContract(requestHelper.getContractName());
			if (contract == null)
				throw new DSAServerException(DSStatus.ContractNotFound("Contract Not found:" + requestHelper.getContractName()));
			logger.setContract(contract);
			// 檢查 Contract 是否被啟用
			if (!contract.enabled()) {
				throw new DSAServerException(DSStatus.ContractDisabled());
			}

			context.setApplication(application);
			context.setContract(contract);

			// 認證
			ICertificate cert = null;
			DSRequest req = context.getDSRequest();
			Element header = req.getHeader();
			Element cryptoToken = XmlUtil.selectElement(header, "CryptoToken");
			// The handler is chosen from the CryptoToken header element, and init with the
			// contract has to run before decryptRequest.
			cryptoHandler = CryptoHandlerFactory.createInstance(cryptoToken);
			cryptoHandler.init(contract);
			req = cryptoHandler.decryptRequest(req);
			encoded = true;
			
			logger.log("Request 解密處理完畢");

			// The decrypted request replaces the original, so authentication and the service
			// handler see the plain request.
			context.setDSRequest(req);

			String serviceName = requestHelper.getServiceName(req);
			logger.setServiceName(serviceName);
			logger.setDSRequest(req.getXML());
			
			if(req.getTargetService().isEmpty()){
				logger.setServiceName(req.getTargetService());
			}
			
			// A DSAServerException passes through with its own status. Any other exception is
			// wrapped as CredentialInvalid, and handleError then lists the original exception
			// under CompleteErrorDetails.
			try {
				cert = contract.authenticate(context);
				logger.log("Contract 認證完成.");
				logger.setUserInfo(cert.getUserInfo());
			} catch (DSAServerException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new DSAServerException(DSStatus.CredentialInvalid(), ex);
			}
			context.setCertificate(cert);
			service = contract.getService(serviceName);

			// 找出對應的Service
			logger.log("取出 Service : " + serviceName);
			if (service == null) {
				throw new DSAServerException(DSStatus.ServiceNotFound("Service Not Found:" + serviceName));
			} else {
				logger.log("IService Class : " + service.getClass().getName());
				context.setServiceDefinition(service.getDefinition());
			}
			
			IServiceHandler serviceHandler;
			
			// A delayed request gets its handler from the factory by service name instead of from
			// the service itself.
			if(context.isDelayRequest()){
				serviceHandler = ServiceHandlerFactory.createDelayServiceHandler(serviceName);
			}else{
				serviceHandler = service.getServiceHandler();
			}
			if (serviceHandler == null) {
				throw new DSAServerException(DSStatus.InvalidConfigFile("Can't find ServiceHandler"));
			} else {
				logger.log("ServiceHandler 建立完成 : " + serviceHandler.getClass().getName());
			}

			// Parse Parameters
			context.getDSResponse().setParameters(context.getDSRequest().getParameters());
			logger.log("Parameter 處理完成.");

			// 執行 ServiceHandler
			serviceHandler.execute(context);

			// 執行 ServiceCompleteEvent
			context.onServiceCompleted();

			logger.log("System free memory : " + java.lang.Runtime.getRuntime().freeMemory());
			logger.log("System max memory : " + java.lang.Runtime.getRuntime().maxMemory());
			logger.log("System total memory : " + java.lang.Runtime.getRuntime().totalMemory());

			logger.log("Service 執行完畢.");
			response = context.getDSResponse();
			originalResponse = response.getXML();

			// 將回傳實體物件，依據請求內容進行對應加密作業
			response = cryptoHandler.encryptResponse(response, logger);
			logger.log("Response 加密處理完畢");

			// Response Handler
			responseHandler = ResponseHandlerFactory.getResponseHandler(service, response);
			logger.log("Response Handler 處理完畢 : " + responseHandler.getClass().getName());
		} catch (Throwable _error) {
			// A non-Exception Throwable, such as an Error, is wrapped. It then falls to
			// handleUnhandleException, and its detail list shows the wrapper followed by the Error
			// as its cause.
			Exception ex = null;
			if (_error instanceof Exception) {
				ex = (Exception) _error;
			} else {
				ex = new Exception(_error);
			}
			// handleError writes into whatever response holds at the moment of failure. That is
			// the empty DSResponse when the service never finished, or the service's own response
			// when the failure came afterwards.
			handleError(ex, response, logger);
			// The error handler is picked by the request's rsptype parameter, or by null when no
			// context was created.
			responseHandler = ResponseHandlerFactory.getErrorResponseHandler(context == null ? null : context.getDSRequest().getParameters().get("rsptype"));
			if (encoded) {
				try {
					response = cryptoHandler.encryptResponse(response, logger);
				} catch (Exception e1) {
				}
			}
		} finally {
			if (context != null) {
				context.onInvoked();
			}

			// When logging is enabled, LogID is added to both success and error responses.
			// finishRequest runs once per generateResponse call.
			if (Server.getServerHandler().getLogConfig().isLogEnabled()) {
				String logID = logger.getIdentity();
				Element header = response.getHeader();
				XmlUtil.addElement(header, "LogID", logID);
			}
			Server.finishRequest();
		}

		return new ResponseContext(response, originalResponse, responseHandler);
	}

	private void handleError(Exception error, DSResponse response, Logger logger) {
		logger.setException(error);

		// A DSAServerException keeps its own status. When its code matches ServiceExecutionError,
		// ignoring case, the cause decides the result: a DSAServiceException adds a fault, and
		// anything else becomes UnhandledException. Other codes list only the cause chain, so a
		// ContractNotFound with no cause leaves an empty CompleteErrorDetails element.
		if (error instanceof DSAServerException) {
			DSAServerException ex = (DSAServerException) error;
			response.setStatus(ex.getStatus());

			if (ex.getStatusCode().equalsIgnoreCase(DSStatus.ServiceExecutionError().code())) {
				Throwable t = ex.getCause();
				if (t instanceof DSAServiceException) {
					DSAServiceException serviceException = (DSAServiceException) t;
					handleDSAServiceException(serviceException, response);

				} else {
					handleUnhandleException(ex, response);
				}

			} else {
				Throwable next = ex.getCause();
				Element body = response.getBody();
				handleInnerException(next, body);
			}
		} else if (error instanceof DSAServiceException) {
			DSAServiceException ex = (DSAServiceException) error;
			handleDSAServiceException(ex, response);
		} else if (error instanceof UDSException) {
			handleUDSException((UDSException) error, response);
		} else {
			handleUnhandleException(error, response);
		}
	}

	/**
	 * The status carries the exception message, and the detail chain starts at the exception
	 * itself.
	 */
	private void handleDSAServiceException(DSAServiceException ex, DSResponse response) {
		response.setStatus(DSStatus.ServiceExecutionError(ex.getMessage()));
		response.setFault(new DSFault(ex));
		Element body = response.getBody();
		handleInnerException(ex, body);
	}

	private void handleUnhandleException(Exception ex, DSResponse response) {
		response.setStatus(DSStatus.UnhandledException());
		Element body = response.getBody();
		handleInnerException(ex, body);
	}

	private void handleUDSException(UDSException ex, DSResponse response) {
		// The UDSException is wrapped only so that a DSFault can be built with the
		// UDSServiceExecutionError code and message.
		DSAServiceException e = new DSAServiceException("", DSStatus.UDSServiceExecutionError().code(), ex.getMessage(), ex);
		DSFault fault = new DSFault(e);
		response.setStatus(DSStatus.UDSServiceExecutionError(ex.getMessage()));
		response.setFault(fault);
		Element body = response.getBody();
		handleInnerException(ex, body);
	}

	private void handleInnerException(Throwable next, Element body) {
		// 逐層列出例外鏈的錯誤訊息
		Element details = XmlUtil.addElement(body, "CompleteErrorDetails");
		// Each throwable in the chain adds one InnerException child, with the outermost first.
		while (next != null) {
			String msg = convertStackTraceToMessage(next);
			XmlUtil.addElement(details, "InnerException", msg);
			next = next.getCause();
		}

	}

	/**
	 * 將例外轉為訊息，只保留前幾層堆疊。
	 * 
	 * @param e
	 * @return
	 */
	private String convertStackTraceToMessage(Throwable e) {
		final int level = 5;
		StackTraceElement[] stacks = e.getStackTrace();
		StringBuffer buffer = new StringBuffer();
		buffer.append("發生了未預期的錯誤(" + e.toString() + ")。\n\n");
		// A 12-frame trace gives the heading line, a blank line, five frames and the omission
		// marker. A 3-frame trace gives all three frames and no marker.
		for (int i = 0; i < (stacks.length > level ? level : stacks.length); i++)
			buffer.append(stacks[i].toString() + "\n");
		if (stacks.length > level)
			buffer.append("其他省略...");

		return buffer.toString();
	}
}
