package ischool.dsa.security.session;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSConnection;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.UserInfoHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class ExtendSessionManager implements ISessionManager{
    private String _accessPoint;
    private IContract _contract;
    private Element _smElement;
    private ISessionManager _mySession;
    private int _timeout;
    
    public ExtendSessionManager(Element smElement,String accessPoint,IContract contract){
        _accessPoint=accessPoint;
        _contract=contract;
        _smElement=smElement;
        if(_smElement==null){
            throw new  DSAServerException(DSStatus.InvalidConfigFile("Extend a remote contract must have SessionManager configuration."));
        }
        _timeout = Converter.toInteger(XmlUtil.getElementText(_smElement, "Timeout"), 20);
        _mySession=SessionManagerFactory.createInstance(contract, smElement);
    }
    
    @Override
    public int getTimeout(){
        return _timeout;
    }
    
    @Override
    public void addSession(IUserInfo user,Element securityToken,String sessionid){
        _mySession.addSession(user, securityToken, sessionid);
    }
    @Override
    public String addSession(IUserInfo user,Element securityToken){
        Element stt=(Element)securityToken.cloneNode(true);
        
        DSConnection con=new DSConnection(_accessPoint,stt);
        Element content=XmlUtil.createElement("RequestSessionID");
        DSRequest request=new DSRequest();
        request.setContent(content);
        DSResponse rsp=con.sendRequest("DS.Base.Connect",request);
        String sessionid=XmlUtil.getElementText(rsp.getBody(), "SessionID");
        //組裝 UserInfo.        
        
        Element userElement=XmlUtil.selectElement(rsp.getHeader(),"UserInfo");        
        user=UserInfoHelper.fromElement(userElement,securityToken);
        user=UserInfoHelper.cloneUserInfo(user, _contract, securityToken);
        
        _mySession.addSession(user,securityToken, sessionid);
        return sessionid;
    }
    @Override
    public IUserInfo getSession(String sessionid){
        IUserInfo user=_mySession.getSession(sessionid);

        if(!user.getAuthServerName().equals(Server.SERVER_NAME)){
            throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Server : "+user.getAuthServerName()));
        }
        
        if(!user.getAuthAppName().equals(_contract.getApplicationName())){
            throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Application  : "+user.getAuthAppName()));
        }
        
        if(!user.getAuthContractName().equals(_contract.getName())){
            throw new DSAServerException(DSStatus.CredentialInvalid("Invalid Credential Contract : "+user.getAuthContractName()));
        }

        return user;
    }
    @Override
    public void invalidateSession(String sessionid){
        _mySession.invalidateSession(sessionid);
    }
    @Override
    public void cleanExpiredSession(){
        _mySession.cleanExpiredSession();
    }
    @Override
    public void extendSessionExpired(String sessionid){
    	_mySession.extendSessionExpired(sessionid);
    }
    
}
