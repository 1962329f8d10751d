package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.ContractInformation;
import ischool.uds.PackageInformation;
import ischool.uds.ServiceInformation;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class GetServiceDefinition extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        String contractName = XmlUtil.getElementText( req , "ContractName" );
        if( contractName.isEmpty() ) {
            contractName = "legacy";
        }
        String packageName = XmlUtil.getElementText( req , "PackageName");
        if( packageName.isEmpty() ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 PackageName");
        }
        String serviceName = XmlUtil.getElementText( req , "ServiceName");
        if( serviceName.isEmpty() ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 ServiceName");
        }
        Connection connection = this.newDefaultConnection();
        if( connection == null ) {
            throw new DSAServiceException( this , "002" , "Default Connection 無法建立");
        }
        try {
            UDSEngine uds = new UDSEngine( connection );
            ContractInformation contract = uds.getContractInfo( contractName , true);
            if( contract == null ) {
                throw new DSAServiceException( this , "003" , "Contract 不存在 : " + contractName);
            }
            PackageInformation packageInfo = contract.getPackage(packageName);
            if( packageInfo == null ) {
                throw new DSAServiceException( this , "003" , "Package 不存在 : " + packageName);
            }
            ServiceInformation serviceInfo = packageInfo.getService(serviceName);
            if( serviceInfo == null ) {
                throw new DSAServiceException( this , "003" , "Service 不存在 : " + serviceName);
            }
            Element serviceElement = XmlUtil.createElement("Service");
            serviceElement.setAttribute("Name" , serviceName );
            serviceElement.setAttribute("Enabled" , String.valueOf( serviceInfo.isEnabled()));
            XmlUtil.appendElement( serviceElement , serviceInfo.getDefinition() );
            this.response.setContent( serviceElement );
        }
        catch( UDSException ex ) {
            throw new DSAServiceException( this , "004" , ex.getMessage() , ex);
        }
        finally {

            ConnectionUtil.closeConnection(connection);
        }
    }

}
