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

public class ExportContract extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        String contractName = XmlUtil.getElementText( req ,"ContractName" );
        if( contractName.isEmpty() ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 ContractName");
        }
        Connection connection = this.newDefaultConnection();
        if( connection == null ) {
            throw new DSAServiceException( this , "002" , "Default Connection 無法建立");
        }
        try {
            UDSEngine uds = new UDSEngine( connection );
            ContractInformation contract = uds.getContractInfo( contractName, true);
            if( contract == null ) {
                throw new DSAServiceException( this , "003" , "Contract 不存在 : " + contractName);
            }
            Element contractElement = XmlUtil.createElement("Contract");
            contractElement.setAttribute("Name" , contractName);
            contractElement.setAttribute("Enabled" , String.valueOf( contract.isEnabled() ) );
            XmlUtil.appendElement( contractElement , contract.getDefinition() );
            for( PackageInformation packageInfo : contract.listPackage()) {
                Element packageElement = XmlUtil.addElement(contractElement , "Package" );
                packageElement.setAttribute( "Name" , packageInfo.getName() );
                for( ServiceInformation service : packageInfo.listService() ) {
                    Element serviceElement = XmlUtil.addElement( packageElement , "Service" );
                    serviceElement.setAttribute("Name" , service.getName() );
                    serviceElement.setAttribute("Enabled" , String.valueOf( service.isEnabled()));
                    XmlUtil.appendElement( serviceElement , service.getDefinition() );
                }
            }
            this.response.setContent(contractElement);
        }
        catch( UDSException ex ) {
            throw new DSAServiceException( this , "004" , ex.getMessage() , ex);
        }
        finally {
            ConnectionUtil.closeConnection(connection);
        }
    }

}
