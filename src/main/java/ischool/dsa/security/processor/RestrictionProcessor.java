package ischool.dsa.security.processor;

import ischool.dsa.contract.IContract;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.interfaces.security.IRestrict;
import ischool.dsa.security.processor.restriction.RestrictFactory;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class RestrictionProcessor implements IUserInfoProcessor {

    @Override
    public IUserInfo process(IContract contract, IUserInfo userInfo, Element processElement, Element securityToken) {
        for (Element e : XmlUtil.selectElements(processElement, "Restrict")) {
            String type = e.getAttribute("Type");
            IRestrict res = RestrictFactory.createInstance(contract, type);
            try {
                res.restrict(userInfo, e);
            } catch (Exception ex) {
                throw new DSAServerException(DSStatus.CredentialInvalid(ex.getMessage()), ex);
            }
        }
        return userInfo;
    }

}
