package ischool.uds.services.invoke;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.uds.ContractInformation;
import ischool.uds.PackageInformation;
import ischool.uds.ServiceInformation;
import ischool.uds.dsa4.UDSEngine;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.UDSExecutorProvider;

import java.sql.Connection;

import org.w3c.dom.Element;

public class UDSInvokeService extends DocumentService {

    public void execute() {
        Element req = this.request.getContent();
        String contractName = req.getAttribute("Contract");
        if( contractName.isEmpty() ) {
            contractName = "legacy";
        }
        if( !req.hasAttribute( "Package" ) ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 Package 屬性");
        }
        String packageName = req.getAttribute("Package");
        if( !req.hasAttribute("Service" ) ) {
            throw new DSAServiceException( this , "001" , "Request 文件中缺少 Service 屬性");
        }
        String serviceName = req.getAttribute( "Service" );

        Connection connection = this.newDefaultConnection();
        if( connection == null ) {
            throw new DSAServiceException( this , "002" , "Default Connection 無法建立");
        }

        try {
            UDSEngine uds = new UDSEngine( connection );
            if( contractName.equalsIgnoreCase("legacy") ) {
                ContractInformation contractInfo = uds.getContractInfo( contractName , true);
                if( contractInfo == null ) {
                    throw new DSAServiceException( this , "003" , "找不到指定的 Contract : "  + contractName);
                }
                PackageInformation pInfo = contractInfo.getPackage(packageName);
                if( pInfo == null ) {
                    throw new DSAServiceException( this , "004" , "找不到指定的 Package : " + packageName);
                }
                ServiceInformation sinfo = pInfo.getService(serviceName);
                if( sinfo == null ) {
                    throw new DSAServiceException( this , "005" , "找不到指定的 Service : " + serviceName);
                }
                Element sd = sinfo.getDefinition();
                String type = sd.getAttribute("Type");
                IExecutor exe = UDSExecutorProvider.createInstance(type);
                exe.initialize( serviceName , sd , this.getRawContext() );
                exe.execute();
            }
            else {
                uds.invoke(contractName, packageName, serviceName , this.getRawContext() );
            }
        }
        catch( UDSException ex ) {
            throw new DSAServiceException( this , "003" , ex.getMessage() , ex );
        }
        finally {
            ConnectionUtil.closeConnection(connection);
        }
    }

}
