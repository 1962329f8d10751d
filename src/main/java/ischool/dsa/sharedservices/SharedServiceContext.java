/*
 * Per-request runtime context handed to a service: it carries the incoming request, a new
 * response, the client info and the URLs, while the framework fills in the certificate, contract,
 * application and logger through setters before they are used. setServiceDefinition builds the
 * resource provider by layering service resources over contract resources. Connections opened
 * through newDefaultConnection are recorded and released together in onInvoked. Signing,
 * encryption, events and notifications are keyed by the current application and contract names and
 * go through the server handler's key pairs and shared memory access.
 */
package ischool.dsa.sharedservices;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.IPhysicalContract;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.core.ResourceProvider;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.interfaces.IClientInfo;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.dma.IDsaMemoryAccess;
import ischool.dsa.interfaces.dma.event.service.CompleteServiceEvent;
import ischool.dsa.interfaces.dma.event.service.IServiceEvent;
import ischool.dsa.interfaces.dma.notify.Notification;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.server.Server;
import ischool.dsa.utility.AESHelper;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.pki.KeyPairUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class SharedServiceContext implements IDSARuntimeContext {

    private IContract _contract;
    private ICertificate _cert;
    private DSResponse _response;
    private DSRequest _request;
    private IResourceProvider _resourceProvider;
    private IClientInfo _clientInfo;

    /**
     * Returned by getPublicURL, while _appURL is returned by getApplicationUrl.
     */
    private String _contractURL;

    private IApplication _app;
    private Logger _logger;

    private HttpServletRequest _httpRequest;
    private HttpServletResponse _httpResponse;
    private IDsaMemoryAccess _dma;
    private String _appURL;

    public SharedServiceContext(DSRequest request, IClientInfo clientInfo, String appURL, String contractURL, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        _contractURL = contractURL;
        _request = request;
        _appURL = appURL;
        _httpRequest = httpRequest;
        _httpResponse = httpResponse;

        _clientInfo = clientInfo;
        // The local host address is resolved and written as a ServerIP header; any failure in that
        // step is ignored, so construction still succeeds, only without the header.
        _response = new DSResponse();
        try {
            initHostInfo();
            Element headerElement = _response.getHeader();
            XmlUtil.addElement(headerElement, "ServerIP", _host_address);
        } catch (Exception ex) {
        }

    }

    /**
     * Resolves the local address into the static field that all contexts share; the constructor
     * calls this on every construction, so the value is refreshed each time.
     */
    private static synchronized void initHostInfo() throws UnknownHostException {
        InetAddress local = java.net.InetAddress.getLocalHost();
        _host_address = local.getHostAddress();
    }
    private static String _host_address = null;
    /**
     * Created lazily by newDefaultConnection and emptied by onInvoked; it can hold null entries.
     */
    private ArrayList<Connection> _connections;

    /**
     * Clears the shared host address; the next constructor sets it again through initHostInfo.
     */
    public static synchronized void resetCacheInfo() {
        _host_address = null;
    }

    @Override
    public IClientInfo getClientInfo() {
        return _clientInfo;
    }

    @Override
    public DSRequest getDSRequest() {
        return _request;
    }

    @Override
    public DSResponse getDSResponse() {
        return _response;
    }

    @Override
    public IResourceProvider getResources() {
        return _resourceProvider;
    }

    @Override
    public IUserInfo getUserInfo() {
        // Requires setCertificate to have been called first; getSessionAgent has the same
        // requirement.
        return _cert.getUserInfo();
    }

    @Override
    public IBatchProvider getBatchProvider() {
        // Requires setContract to have been called first.
        return _contract.getBatchProvider();
    }

    @Override
    public Object getContract() {
        return _contract;
    }

    @Override
    public Connection newDefaultConnection() {
        // Every connection, including a null one from the contract, is recorded so that onInvoked
        // can release it at the end of the service call.
        if (_connections == null) {
            _connections = new ArrayList<Connection>();
        }
        Connection connection = _contract.newDefaultConnection();
        _connections.add(connection);
        return connection;
    }

    /**
     * *
     * 當Service調用完消滅前，置為Invoked後，強制close所有的connection
     *
     */
    @Override
    public void onInvoked() {
        if (_connections == null) {
            return;
        }
        // Null entries are skipped, and clearing the list afterwards makes a repeated call do
        // nothing.
        for (Connection connection : _connections) {
            if (connection == null) {
                continue;
            }
            // pooled server connections (info, dad, sm) go back to the pool; others are closed
            Server.getServerHandler().closeServerConnection(connection);
        }
        _connections.clear();
    }

    @Override
    public void setCertificate(ICertificate cert) {
        _cert = cert;
    }

    @Override
    public void setContract(IContract contract) {
        _contract = contract;
    }

    @Override
    public void setServiceDefinition(Element definition) {
        // Physical contracts take the service resources from the definition passed in and layer
        // them over the contract's own resources.
        if (_contract instanceof IPhysicalContract) {
            IPhysicalContract pc = (IPhysicalContract) _contract;

            Element sd = XmlUtil.selectElement(definition, "ServiceDescription");
            Element handlerElement = XmlUtil.selectElement(sd, "Handler");
            Element serviceResource = XmlUtil.selectElement(handlerElement, "Resources");

            // Requires setApplication, since the application name labels the provider.
            _resourceProvider = new ResourceProvider(_app.getName(), pc.getResources(), serviceResource);
        } else {
            // Other contracts look the service up by the request's target service name instead of
            // using the argument; shared-service services read the Handler Resources from their
            // own definition and use their own contract's resources.
            String serviceName = _request.getTargetService();
            IService service = _contract.getService(serviceName);
            if (service instanceof SharedServiceService) {
                SharedServiceService s = (SharedServiceService) service;
                
                Element sd = XmlUtil.selectElement(s.getDefinition(), "ServiceDescription");
                Element handlerElement = XmlUtil.selectElement(sd, "Handler");
                Element serviceResource = XmlUtil.selectElement(handlerElement, "Resources");
                
                _resourceProvider = new ResourceProvider(_app.getName(), s.getContract().getResources(), serviceResource);
            } else {
                Element udsServiceDefinition = service.getDefinition();
                // Remaining services read a Resources element directly under their definition and
                // use the current contract's resources.
                Element resourceElement = XmlUtil.selectElement(udsServiceDefinition, "Resources");
                _resourceProvider = new ResourceProvider(_app.getName(), _contract.getResources(), resourceElement);
            }
        }
    }

    @Override
    public boolean allowUDS() {
        return _app.allowUDS();
    }

    @Override
    public boolean allowUDT() {
        return _app.allowUDT();
    }

    @Override
    public void setApplication(IApplication app) {

        _app = app;
    }

    @Override
    public String getBatchID() {
        // The BatchID request parameter takes precedence over a BatchID attribute on the content
        // element, and the result is an empty string when neither is set; getParameter's result is
        // used directly, so it must not be null.
        String batchId = _request.getParameter("BatchID");
        if (!batchId.isEmpty()) {
            return batchId;
        }

        Element content = _request.getContent();
        if (content != null) {
            batchId = content.getAttribute("BatchID");
            if (!batchId.isEmpty()) {
                return batchId;
            }
        }

        return "";
    }

    @Override
    public int getBatchNumber() {
        // Same lookup order as getBatchID; for example a BatchNumber parameter of "3" returns 3,
        // and with no parameter or attribute the result is -1.
        String batchNumber = _request.getParameter("BatchNumber");
        if (!batchNumber.isEmpty()) {
            return Converter.toInteger(batchNumber);
        }

        Element content = _request.getContent();
        if (content != null) {
            batchNumber = content.getAttribute("BatchNumber");
            if (!batchNumber.isEmpty()) {
                return Converter.toInteger(batchNumber);
            }
        }

        return -1;
    }

    @Override
    public boolean isBatchProcess() {
        // True under exactly the conditions in which getBatchID returns a non-empty value.
        String batchId = _request.getParameter("BatchID");
        if (!batchId.isEmpty()) {
            return true;
        }

        Element content = _request.getContent();
        if (content != null) {
            if (!content.getAttribute("BatchID").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDelayRequest() {
        String isDelay = _request.getParameter("Delay");
        // A missing or blank Delay parameter means not delayed; any other value goes through
        // Converter.toBoolean with false as the default.
        if (StringHelper.isNullOrWhiteSpace(isDelay)) {
            return false;
        }

        return Converter.toBoolean(isDelay, false);
    }

    @Override
    public String getPublicURL() {
        return _contractURL;
    }

    @Override
    public Logger getLogger() {
        return _logger;
    }

    @Override
    public void setLogger(Logger logger) {
        _logger = logger;
    }

    @Override
    public ISessionAgent getSessionAgent() {
        return _cert.getSessionAgent();
    }

    @Override
    public ICertificate getCertificate() {
        return _cert;
    }

    @Override
    public HttpServletRequest getHttpRequest() {
        return _httpRequest;
    }

    @Override
    public HttpServletResponse getHttpResponse() {
        return _httpResponse;
    }

    @Override
    public void log(String message) {
        // Requires setLogger to have been called first; setLogEnabled has the same requirement.
        _logger.log(message);
    }

    @Override
    public void setDSRequest(DSRequest request) {
        _request = request;
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        _logger.setServiceLogEnabled(enabled);
    }

    @Override
    public IDsaMemoryAccess getMemoryAccess() {
        // Fetched from the server handler on first use and reused for the rest of this context.
        if (_dma == null) {
            _dma = Server.getServerHandler().getMemoryAccess();
        }
        return _dma;
    }

    @Override
    public String signByContract(String source) {
        // The key pair is looked up by application and contract name; the private key signs and
        // the public key of the same pair verifies, so a signature from signByContract passes
        // varifyContractSignature for the same contract.
        KeyPair kp = Server.getServerHandler().getContractKeyPair(_app.getName(), _contract.getName());
        return KeyPairUtil.sign(kp.getPrivate(), source);
    }

    @Override
    public boolean varifyContractSignature(String source, String signature) {
        KeyPair kp = Server.getServerHandler().getContractKeyPair(_app.getName(), _contract.getName());
        return KeyPairUtil.validSignature(kp.getPublic(), source, signature);
    }

    @Override
    public String decryptByContract(String encrypted) throws Exception {
        KeyPair kp = Server.getServerHandler().getContractKeyPair(_app.getName(), _contract.getName());
        // The AES key string is the Base64 of the contract public key's encoded bytes;
        // encryptByContract derives it the same way, so the two round-trip for one contract.
        byte[] b = kp.getPublic().getEncoded();
        String key = Converter.toBase64String(b);
        return AESHelper.decrypt(encrypted, key);
    }

    @Override
    public String encryptByContract(String content) throws Exception {
        KeyPair kp = Server.getServerHandler().getContractKeyPair(_app.getName(), _contract.getName());
        byte[] b = kp.getPublic().getEncoded();
        String key = Converter.toBase64String(b);
        return AESHelper.encrypt(content, key);
    }

    @Override
    public void onServiceCompleted() {
        // Completion is sent as a CompleteServiceEvent to the caller named by EventCaller, and
        // raiseEvent drops it when that parameter is empty.
        String caller = _request.getParameter("EventCaller");
        CompleteServiceEvent event = new CompleteServiceEvent(caller);
        raiseEvent(event);
    }

    @Override
    public void raiseEvent(IServiceEvent event) {
        String caller = _request.getParameter("EventCaller");
        // Events go only to an explicit EventCaller; without one nothing is raised.
        if (caller.isEmpty()) {
            return;
        }
        getMemoryAccess().getEventAccess().raiseEvent(caller, event);
    }

    @Override
    public Notification checkNotify(String key, String version) {
        // Global notifications use the key alone, unlike the contract-scoped variants below, which
        // also pass a contract id.
        return getMemoryAccess().getNotifyAccess().check(key, version);
    }

    @Override
    public void notify(String key, String version, String info) {
        Notification n = new Notification();
        n.setKey(key);
        n.setVersion(version);
        n.setInformation(info);

        getMemoryAccess().getNotifyAccess().notify(n);
    }

    @Override
    public Notification checkContractNotify(String key, String version) {
        // The contract id joins the server name, the contract's application name and the contract
        // name with dots, so server srv, application app and contract c give srv.app.c; it uses
        // the contract's application name rather than _app.
        String contractid = Server.SERVER_NAME + "." + _contract.getApplicationName() + "." + _contract.getName();
        return getMemoryAccess().getContractNotifyAccess().check(contractid, key, version);
    }

    @Override
    public void notifyContract(String key, String version, String info) {
        Notification n = new Notification();
        n.setKey(key);
        n.setVersion(version);
        n.setInformation(info);

        String contractid = Server.SERVER_NAME + "." + _contract.getApplicationName() + "." + _contract.getName();
        getMemoryAccess().getContractNotifyAccess().notify(contractid, n);
    }

    @Override
    public String getApplicationUrl() {
        return _appURL;
    }

    @Override
    public String getServerConnectionDriver() {
        return Server.getServerHandler().getServerConnectionDriver();
    }

    @Override
    public ServerMode getServerMode() {
        return Server.SERVER_MODE;
    }
}
