/*
 * Declares access to the current session's named string properties, with a session identifier and
 * a separate save step.
 */
package ischool.dsa.interfaces;

import java.util.Properties;

/**
 * 目前 Session 的屬性存取。
 */
public interface ISessionAgent
{
	String getProperty(String name);

	String getSessionID();

	void saveProperties();

	void setProperty(String name, String value);

	void removeProperty(String name);

	Properties getProperties();
}
