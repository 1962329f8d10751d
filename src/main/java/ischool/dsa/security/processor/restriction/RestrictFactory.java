/*
 * Maps a configured type name to a restriction checker; built-in names match case-insensitively
 * and only SQL gets the contract.
 */
package ischool.dsa.security.processor.restriction;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.security.IRestrict;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSStatus;

public class RestrictFactory {
	public static IRestrict createInstance(IContract contract,String type){
		if(type.equalsIgnoreCase("RoleContain")){
			return new RoleContainRestrict();
		}else if(type.equalsIgnoreCase("PropertyEquals")){
			return new PropertyEqualsRestrict();
		}else if(type.equalsIgnoreCase("SQL")){
			return new SQLRestrict(contract);
		}else{
			try{
				// Other names load as a class built by its no-argument constructor; any failure,
				// even a failed cast, becomes an invalid-config error.
				return (IRestrict)(Server.classForName(type).newInstance());
			}catch(Exception ex){
				throw new DSAServerException(DSStatus.InvalidConfigFile("Restrict Error : "+type),ex);
			}
		}
	}
}
