package ischool.uds.services.manager;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;

import java.sql.Connection;

import org.w3c.dom.Element;

public class DeleteContract extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        if( !XmlUtil.hasElement( req , "ContractName" ) ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 ContractName 節點");
        }
        Connection connection = this.newDefaultConnection();
        if( connection == null ) {
            throw new DSAServiceException( this , "002" , "Default Connection 無法建立");
        }
        String contractName = XmlUtil.getElementText( req, "ContractName" );
        try {
            UDSEngine uds = new UDSEngine( connection );
            uds.removeContract(contractName);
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
