/*
 * Describes one contract service: its XML definition, its response-type settings and the handler
 * that runs it.
 */
package ischool.dsa.interfaces.core;

import org.w3c.dom.Element;

/**
 * Contract 中的一個服務。
 */
public interface IService
{
	Element getDefinition();

	String getMandatoryResponseType();

	String getDefaultResponseType();

	IServiceHandler getServiceHandler();
}
