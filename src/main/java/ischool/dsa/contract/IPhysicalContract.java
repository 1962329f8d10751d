package ischool.dsa.contract;

import org.w3c.dom.Element;

public interface IPhysicalContract extends IContract {

	Element getConfigElement();

	Element getResourceElement();

	boolean isDefaultContract();

	@Override
	String getUpdateInfo();

	String getConfigString();

	String getResourceString();

	boolean isVisiable();
}
