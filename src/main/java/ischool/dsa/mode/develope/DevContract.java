/*
 * Supplies the fixed "_dev" contract used in develop mode. Both authenticate overloads ignore what
 * the caller sends and return a certificate for the built-in public user, labelled "Public", with
 * a NoneSessionAgent. Service lookup checks the default services first and falls back to
 * DevelopeServiceProvider only when the server runs in ServerMode.Develop. Connections, resources
 * and the application name are passed through to the wrapped IApplication.
 */
package ischool.dsa.mode.develope;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.interfaces.IResourceProvider;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.ISessionAgent;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.batch.IBatchProvider;
import ischool.dsa.interfaces.core.CertificateSetup;
import ischool.dsa.interfaces.core.ICertificate;
import ischool.dsa.interfaces.core.IRecursivePackage;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.server.ServerMode;
import ischool.dsa.security.BuildInPublic;
import ischool.dsa.security.Certificate;
import ischool.dsa.security.session.DBSessionManager;
import ischool.dsa.security.session.ISessionManager;
import ischool.dsa.security.session.agent.NoneSessionAgent;
import ischool.dsa.server.Server;
import ischool.dsa.service.DefaultServiceEnum;

import java.sql.Connection;

import org.w3c.dom.Element;

public class DevContract implements IContract {

	public static final String DEVELOPE_CONTRACT_NAME = "_dev" ;
	
	/**
	 * Owning application; every connection, resource and name request is delegated to it.
	 */
	private IApplication _app ;
	
	public DevContract(IApplication app)
	{
		_app = app ;
	}
	
	@Override
	public String getName() {
		return DEVELOPE_CONTRACT_NAME;
	}

	@Override
	public ICertificate authenticate(IServiceContext context) throws Exception {
		// Builds a fresh BuildInPublic on each call and authenticates it with null credentials, so
		// the context argument never affects which user is returned.
		BuildInPublic buildInPublic = new BuildInPublic();
		buildInPublic.init(this, null);
		IUserInfo userInfo = buildInPublic.authenticate( null, null );
		ISessionAgent sessionAgent = new NoneSessionAgent();
		return new Certificate( userInfo, "Public", sessionAgent);
	}

	@Override
	public ICertificate authenticate(Element securityToken, String location) throws Exception {
		// Same result as the context overload: the XML token and location are not read.
		BuildInPublic buildInPublic = new BuildInPublic();
		buildInPublic.init(this, null);
		IUserInfo userInfo = buildInPublic.authenticate( null, null );
		ISessionAgent sessionAgent = new NoneSessionAgent();
		return new Certificate( userInfo, "Public", sessionAgent);		
	}

	@Override
	public IService getService(String fullname) {
		
		// test if it is Default Service
		DefaultServiceEnum dse = DefaultServiceEnum.findService(fullname);
		// Default services take priority, so a develop service with the same full name is never
		// reached.
		if ( dse != null ) return dse.getService();
		
		// Outside Develop mode only default services resolve, and any other name yields null.
		if ( Server.SERVER_MODE == ServerMode.Develop )
		{
			// test if it is Develop Service
			IService service = DevelopeServiceProvider.getService( this, fullname );
			if ( service != null )
				return service ;
		}		
		
		return null ;
	}

	@Override
	public boolean hasUpdate() {
		return false;
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public void update() {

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
	public IBatchProvider getBatchProvider() {
		return null ;
	}

	@Override
	public IResourceProvider getResources() {
		return _app.getResources();
	}

	@Override
	public ISessionManager getSessionManager() {
		// Returns a new DBSessionManager bound to this contract on every call, so callers do not
		// share one instance through this method.
		return new DBSessionManager(this, 0);
	}

	@Override
	public IRecursivePackage listServices() {
		// Mirrors getService: the develop service tree is listed only in Develop mode, otherwise
		// the caller receives null.
		if ( Server.SERVER_MODE == ServerMode.Develop )
			return DevelopeServiceProvider.getRecursivePackage() ;
		else
			return null ;
	}

	@Override
	public String getApplicationName() {
		return _app.getName();
	}

	@Override
	public CertificateSetup getCertificateSetup() {
		return new CertificateSetup();
	}

	@Override
	public boolean allowUDT() {
		return true;
	}

	@Override
	public String getParentContractName() {
		return "";
	}

	@Override
	public String getUpdateInfo() {
		return "";
	}

	@Override
	public String getUsage() {
		return "A default contract of the develop mode. This contract provides UDS, UDT and UDM management services. ";
	}

}
