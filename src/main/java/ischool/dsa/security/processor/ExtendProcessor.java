package ischool.dsa.security.processor;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.processor.extend.IUserInfoExtender;
import ischool.dsa.security.processor.extend.UserInfoExtenderFactory;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class ExtendProcessor implements IUserInfoProcessor {

    @Override
    public IUserInfo process(IContract contract, IUserInfo userInfo, Element processElement, Element securityToken) {
        for (Element e : XmlUtil.selectElements(processElement, "ExtendProperty")) {
            String type = e.getAttribute("Type");
            IUserInfoExtender ext = UserInfoExtenderFactory.createInstance(type);
            try {
                userInfo = ext.extend(userInfo, contract, e);
            } catch (Exception ex) {
                throw new DSAServerException(DSStatus.CredentialInvalid(ex.getMessage()), ex);
            }
        }
        return userInfo;
    }
    
}
