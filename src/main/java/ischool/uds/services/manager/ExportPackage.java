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

public class ExportPackage extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        String packageName = XmlUtil.getElementText( req , "PackageName" );
        String contractName = XmlUtil.getElementText( req , "ContractName");
        if( packageName.isEmpty() ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 PackageName");
        }
        if( contractName.isEmpty() ) {
            contractName = "legacy";
        }
        Connection connection = this.newDefaultConnection();
        if( connection == null ) {
            throw new DSAServiceException( this , "002" , "Default Connection 無法建立");
        }
        try {
            UDSEngine uds = new UDSEngine( connection );

            ContractInformation contract = uds.getContractInfo(contractName, true);
            if( contract == null ) {
                throw new DSAServiceException( this , "003" , "Contract 不存在 : " + contractName);
            }
            PackageInformation packageInfo = contract.getPackage(packageName);
            if( packageInfo == null ) {
                 throw new DSAServiceException( this , "003" , "Package 不存在 : " + packageName);
            }
            Element packageElement = XmlUtil.createElement("Package");
            packageElement.setAttribute("Name" , packageName);
            packageElement.setAttribute("Contract" , contractName );
            for( ServiceInformation service : packageInfo.listService() ) {
                Element serviceElement = XmlUtil.addElement( packageElement , "Service" );
                serviceElement.setAttribute("Name" , service.getName() );
                serviceElement.setAttribute("Enabled" , String.valueOf( service.isEnabled()));
                XmlUtil.appendElement( serviceElement , service.getDefinition() );
            }
            this.response.setContent(packageElement);
        }
        catch( UDSException ex ) {
            throw new DSAServiceException( this , "004" , ex.getMessage() , ex);
        }
        finally {
            ConnectionUtil.closeConnection(connection);
        }
    }

}
