/*
 * Adapts one contract definition, an XML definition read through ContractInformation, together
 * with its owning application, to the IUDSContract interface. Authentication and session handling
 * both read the definition's "Authentication" element and build an authenticator manager from it,
 * initialized with this contract. Service lookup and service listing fall back to a parent
 * contract, fetched from the application by name, whenever getParentContractName is non-empty.
 * Connections, UDT permission, resources and the application name come from the application.
 */
package ischool.dsa.sharedservices.uds;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.contract.IUDSContract;
import ischool.dsa.core.ResourceProvider;
import ischool.dsa.core.services.PackageHandler;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.PackageEntity;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.security.ExtendAuthenticatorManager;
import ischool.dsa.security.IAuthenticatorManager;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.service.DefaultServiceEnum;
import ischool.dsa.sharedservices.batch.SharedServiceBatchProvider;
import ischool.dsa.sharedservices.uds.auth.UDSAuthenticationManager;
import ischool.dsa.utility.AuthHelper;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.ServiceNameParser;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInformation;
import ischool.uds.PackageInformation;
import ischool.uds.ServiceInformation;

import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * 實做 IContract 的類別，代表使用 Contract
 * Definition xml 的方式。
 */
public class UDSContract implements IUDSContract {

	/**
	 * Parsed contract definition that supplies the name, packages, parent name, usage and enabled
	 * flag read by the methods below.
	 */
	private ContractInformation _contract;
	/**
	 * Owning application, used for connections, resources and finding the parent contract by name.
	 */
	private IApplication _app;

	public UDSContract(IApplication app, ContractInformation contractInfo) {
		_app = app;
		_contract = contractInfo;
	}

	@Override
	public ICertificate authenticate(Element securityToken, String location)	throws Exception {
		Element cdElement = _contract.getDefinition();
		Element authElement = XmlUtil.selectElement(cdElement,	"Authentication");
		IAuthenticatorManager am = null;
		// A non-empty "Extends" attribute selects the extended authenticator manager, and an empty
		// one selects the UDS manager; getSessionManager repeats this same choice.
		String extName = authElement.getAttribute("Extends");
		if (!extName.isEmpty()){
			am = new ExtendAuthenticatorManager();
		}
		else{
			am = new UDSAuthenticationManager();
		}
		// The manager is initialized with this contract and the authentication element before
		// AuthHelper uses it.
		am.init(this, authElement);

		return AuthHelper.authenticate(this, am, securityToken, location);
	}

	@Override
	public ICertificate authenticate(IServiceContext context) throws Exception {
		Element header = context.getDSRequest().getHeader();

		Element securityToken = XmlUtil.selectElement(header, "SecurityToken");

		// The client's "IPAddress" entry becomes the location passed to the element-based
		// overload.
		String location = context.getClientInfo().get("IPAddress").toString();

		return authenticate(securityToken, location);
	}

	@Override
	public IBatchProvider getBatchProvider() {
		return new SharedServiceBatchProvider(this);
	}

	@Override
	public String getName() {
		return _contract.getName();
	}

	@Override
	public IService getService(String fullname) {
		/**
		 * 先使用 DefaultServiceEnum 搜尋，確認在內部服務中是否可以找到。
		 */
		DefaultServiceEnum dse = DefaultServiceEnum.findService(fullname);
		// Built-in services from DefaultServiceEnum are matched first, so a contract package
		// cannot replace them.
		if (dse != null) {
			return dse.getService();
		}

		/**
		 * 解析服務名稱。
		 */
		ServiceNameParser snp = new ServiceNameParser(fullname);
		String pfname = snp.getPackageFullname();
		// When the parsed package fullname is ".", the name is parsed again with "_." in front, so
		// the lookup uses the package "_".
		if (pfname.equals(".")) {
			snp = new ServiceNameParser("_." + fullname);
		}

		/**
		 * 如果有找到該 Package，則找此 Package 中的服務。
		 */
		PackageInformation pi = _contract.getPackage(snp
				.getPackageFullname());

		// A missing package is an error only when there is no parent; with a parent, control goes
		// on so the parent can be searched.
		if (pi == null && getParentContractName().isEmpty()) {
			throw new DSAServerException(
					DSStatus.ServiceNotFound("Can't find package:"
							+ snp.getPackageFullname()));
		}

		/**
		 * 找出服務，Package 只在上層 Contract 時也到上層找。
		 */
		ServiceInformation serviceInfo = pi == null ? null : pi.getService(snp.getName());
		// The service is null either because the package is missing or because it lacks the
		// service; both cases use the parent when one exists.
		if (serviceInfo == null) {
			String parent = getParentContractName();
			if (!parent.isEmpty()){
				// 到 上層 Contract 中搜尋。
				IContract parentContract = _app.getContract(parent);
				// The original fullname, without any "_." prefix, is passed on, and the parent may
				// in turn defer to its own parent.
				return parentContract.getService(fullname);		
			}
			
			throw new DSAServerException(
					DSStatus.ServiceNotFound("Can't find service:"
							+ snp.getName()));
		}

		// 封裝成 IService 物件
		return new UDSService(serviceInfo);
	}

	@Override
	public boolean hasUpdate() {
		// Always false, and update does nothing, so the contract never reports or applies updates.
		return false;
	}

	@Override
	public Connection newDefaultConnection() {
		return _app.newDefaultConnection();
	}

	@Override
	public Connection newDefaultConnection(boolean throwException) {
		return _app.newDefaultConnection(throwException);
	}

	@Override
	public void update() {
	}
	
	@Override
	public IResourceProvider getResources() {
		// The contract's "Resources" element is combined with the application's name and
		// resources.
		Element rcs = XmlUtil.selectElement(_contract.getDefinition(), "Resources");
		return new ResourceProvider(_app.getName(), _app.getResources(), rcs);
	}

	@Override
	public ISessionManager getSessionManager() {
		// Builds a manager the same way as authenticate, but returns only its session manager.
		Element authElement = XmlUtil.selectElement(_contract.getDefinition(), "Authentication");
		IAuthenticatorManager am = null;
		String extName = authElement.getAttribute("Extends");
		if (!extName.isEmpty()){
			am = new ExtendAuthenticatorManager();
		}
		else{
			am = new UDSAuthenticationManager();
		}
		am.init(this, authElement);
		return am.getSessionManager();
	}

	@Override
	public IRecursivePackage listServices() {
		PackageHandler ph = new PackageHandler();
		String parent = getParentContractName();
		// The parent's packages and services are added to the handler before this contract's own.
		if (!parent.isEmpty()){
			IContract parentContract = _app.getContract(parent);
			IRecursivePackage top = parentContract.listServices();
			for(PackageEntity packageEntity : top.listAllPackages()){
				ph.addPackage(packageEntity);
			}	
			for(ServiceEntity serviceEntity : top.listAllServices()){
				ph.addService(serviceEntity);				
			}
		}
		
		UDSRecursivePackage rp = new UDSRecursivePackage(_contract);
		for(PackageEntity packageEntity : rp.listAllPackages()){
			// Each of this contract's packages and services is tagged with this contract's name
			// before it is added.
			PackageEntity.setBelongContractName(packageEntity, this.getName());
			ph.addPackage(packageEntity);
		}
		for(ServiceEntity serviceEntity : rp.listAllServices()){
			ServiceEntity.setBelongContractName(serviceEntity, this.getName());
			ph.addService(serviceEntity);
		}
		// The merged handler result is wrapped again as a UDSRecursivePackage.
		return new UDSRecursivePackage(ph.createRecursivePackage());
	}
	
	@Override
	public boolean enabled() {
		return _contract.isEnabled();
	}

	@Override
	public String getUpdateInfo() {
		return "";
	}

	@Override
	public String getApplicationName() {
		return _app.getName();
	}

	@Override
	public CertificateSetup getCertificateSetup() {
		// The certificate setup is built from the definition's "CertificateProvider" element.
		Element e = XmlUtil.selectElement(_contract.getDefinition(), "CertificateProvider");
		return new CertificateSetup(e);
	}

	@Override
	public boolean allowUDT() {
		return _app.allowUDT();
	}

	@Override
	public String getParentContractName() {
		// An empty string means no parent, and both getService and listServices test for that.
		return _contract.getParentContractName();
	}

	@Override
	public String getUsage() {
		return _contract.getUsage();
	}
}
