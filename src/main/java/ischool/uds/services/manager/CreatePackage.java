package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class CreatePackage extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        String packageName = XmlUtil.getElementText(req, "PackageName" );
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
            uds.createPackage( contractName , packageName );
        }
        catch( UDSException ex ) {
            throw new DSAServiceException( this , "003" , ex.getMessage() , ex);
        }
        finally {
            ConnectionUtil.closeConnection(connection);
        }
        Element rsp = XmlUtil.createElement("Response");
        XmlUtil.addElement( rsp , "Succeed" );
        this.response.setContent(rsp);
    }

}
