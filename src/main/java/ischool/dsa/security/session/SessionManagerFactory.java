/*
 * Builds session managers from configuration and rebinds existing ones to another contract.
 * createInstance chooses the class from the Type attribute, ignoring case, and copyInstance makes
 * the same choice from the runtime class of an existing manager. createSessionIDString is a
 * standalone ID generator that shares one lazily created MD5 digest under a class-level lock.
 */
package ischool.dsa.security.session;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.DSStatus;

import java.security.MessageDigest;
import java.util.UUID;

import org.w3c.dom.Element;

public class SessionManagerFactory {
    private static MessageDigest MD5;

    public static synchronized String createSessionIDString()
    {
        String guid = UUID.randomUUID().toString();
        guid += (int)Math.random() * 10000;
        try
        {
            if (MD5 == null)
            {
                MD5 = MessageDigest.getInstance("MD5");
            }
            MD5.reset();
            MD5.update(guid.getBytes());
            byte[] messageDigest = MD5.digest();

            guid = Converter.toBase64String(messageDigest);

            if (guid.contains("+"))
                guid = guid.replace('+', 'x');
            
            // Drops Base64 padding and maps '/' to '_', so a 16-byte digest gives a 22-character
            // ID of letters, digits, 'x' and '_'.
            guid = guid.replace("=", "");
            guid = guid.replace("\\", "");
            guid = guid.replace("/", "_");               
        }
        catch (Exception ex) { /*ignore ex*/ }

        // If MD5 is unavailable, the UUID text is returned unhashed.
        return guid;
    }	
	
	public static ISessionManager createInstance(IContract contract, Element smElement)
	{
	    // No configuration element means no session manager; callers get null rather than a
	    // default.
	    if(smElement==null)
	        return null;
	    
	    String sessionType = smElement.getAttribute("Type");
	    ISessionManager sm=null;
	    
        if (sessionType.equalsIgnoreCase("MemorySessionManager"))
        {
            sm=new MemorySessionManager(contract,smElement);
        }
        else if(sessionType.equalsIgnoreCase("InjectionSessionManager"))
        {
            sm=new InjectionSessionManager(contract,smElement);
        }
        else if(sessionType.equalsIgnoreCase("DBSessionManager"))
        {
            sm=new DBSessionManager(contract,smElement);
        }     
        else
        {
            // Any other Type value, including an empty attribute, stops setup with
            // ApplicationUnavailable.
            throw new DSAServerException(DSStatus.ApplicationUnavailable("Unsupport SessionType("+sessionType+")。"));
        }
        
        return sm;
	}
	
	public static ISessionManager copyInstance(IContract contract,ISessionManager session)
	{  
	    if(session==null)
	        return null;
	    
        ISessionManager sm=null;

	    if(session instanceof MemorySessionManager)
	    {
	        // Only the timeout carries over; the new manager reads and writes sessions under the
	        // target contract's names.
	        sm=new  MemorySessionManager(contract,session.getTimeout());	        
	    }
        else if(session instanceof InjectionSessionManager)
        {
            InjectionSessionManager ism=(InjectionSessionManager)session;
            // The contract argument is not used here; the copy keeps the original's timeout and
            // crypto key.
            sm=InjectionSessionManager.copy(ism);
        }
        else if(session instanceof DBSessionManager)
        {
            sm=new DBSessionManager(contract,session.getTimeout());
        }     
        else if(session instanceof LocalExtendSessionManager)
        {
            LocalExtendSessionManager lesm=(LocalExtendSessionManager)session;
            // The wrapper is dropped: its parent is copied recursively, so the result is a plain
            // manager of the parent's kind bound to the new contract.
            sm=lesm.getParentSessionManager();
            sm=copyInstance(contract,sm);            
        }     
        else
        {
            throw new DSAServerException(DSStatus.ApplicationUnavailable("Unsupport SessionType("+session.getClass().getName()+")。"));
        }
        
        return sm;
	}
}
