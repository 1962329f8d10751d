package ischool.dsa.security.processor.restriction;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.IRestrict;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.DSStatus;
import ischool.udt.UDTFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.w3c.dom.Element;

public class SQLRestrict implements IRestrict {

	private IContract _contract;
	
	public SQLRestrict(IContract contract) {
		_contract = contract;
	}

	@Override
	public void restrict(IUserInfo userInfo, Element resElement) throws Exception {
		String sql = resElement.getTextContent();
		String msg = resElement.getAttribute("InvalidMessage");
		msg = (msg.isEmpty())? "Credential Invalid By Restrict." : msg;
		Connection connection = _contract.newDefaultConnection();
        
        if(_contract.allowUDT()){
        	sql = UDTFactory.createDML(connection).replaceSQL(sql);
        }
        
        // Single quotes are doubled so substituted values cannot break out of SQL string literals.
        sql = sql.replace("@@UserName",userInfo.getUserName().replace("'", "''"));

		for (Object keyObj : userInfo.getProperties().keySet()) {
			String key = String.valueOf(keyObj);
			sql = sql.replace("@@" + key, userInfo.getProperties().getProperty(key).replace("'", "''"));
		}
        
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(sql);
            boolean contains = false;
            boolean valid=true;
            if (rs.next()) {
            	contains = true;
            	int type = rs.getMetaData().getColumnType(1);
            	if(type==Types.BOOLEAN){
            		valid=rs.getBoolean(1);
            	}else if(type==Types.INTEGER){
            		valid = rs.getInt(1) > 0;
            	}else if(type==Types.BIGINT){
            		valid = rs.getInt(1) > 0;
            	}else if(type==Types.BIT){
            		valid=rs.getBoolean(1);
            	}else{ 
					String value=rs.getString(1);
					valid = (value!=null);
            	}
            }
            
            if(!contains){
            	throw new DSAServerException(DSStatus.CredentialInvalid(msg));
            }

            if(!valid){
            	throw new DSAServerException(DSStatus.CredentialInvalid(msg));
            }

            rs.close();
            st.close();
            
        }catch(SQLException ex){
        	throw new DSAServerException(DSStatus.InvalidConfigFile("Restrice Occured a SQL Error."), ex);
        }finally{
            ConnectionUtil.closeConnection(connection);
        }
	}
}
