package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class CreateContract extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        String contractName = XmlUtil.getElementText(req, "ContractName" );
        Element definition = XmlUtil.selectElement( req , "Definition" );
        if( contractName.isEmpty() ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 ContractName");
        }
        if( definition == null ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 Definition");
        }
        Connection connection = this.newDefaultConnection();
        if( connection == null ) {
            throw new DSAServiceException( this , "002" , "Default Connection 無法建立");
        }
        try {
           UDSEngine uds = new UDSEngine( connection );
           uds.createContract( contractName , definition );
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
