/*
 * Loads a module release file from a URL in the constructor and keeps its URL plus the Name,
 * Provider and Version attributes of the root. The constructor fails fast with
 * DSAServiceException, so every instance has a non-empty name and a non-blank version; Provider
 * may be empty.
 */
package ischool.udm;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.version.Version;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * 模組發行檔。URL 指向發行檔 XML，根元素帶有模組資訊：
 * <pre>
 * &lt;Module Name="demo" Provider="ischool" Version="1.0.0"&gt;
 * 	&lt;Property Name="UDT"&gt;...&lt;/Property&gt;
 * 	&lt;Property Name="UDS"&gt;...&lt;/Property&gt;
 * &lt;/Module&gt;
 * </pre>
 */
public class ModuleFile {

	private String _url;
	private String _name;
	private String _provider;
	private Version _version;

	public ModuleFile(String url) {
		_url = url;
		Element root;
		try {
			root = XmlUtil.loadURL(url);
		} catch (IOException ex) {
			throw new DSAServiceException("ModuleFile", "002", "Module Release File Invalid URL : " + url, ex);
		}

		_name = root.getAttribute("Name");
		_provider = root.getAttribute("Provider");
		// Name is not trimmed, so a name of only spaces passes this check.
		if (_name.isEmpty())
			throw new DSAServiceException("ModuleFile", "002", "Module Release File lacks Name : " + url);

		String version = root.getAttribute("Version");
		// Version is trimmed before the check, unlike Name, so "  " is rejected.
		if (version.trim().isEmpty())
			throw new DSAServiceException("ModuleFile", "002", "Module Release File lacks Version : " + url);
		// Version keeps the raw attribute; Version itself trims it.
		_version = new Version(version);
	}

	/**
	 * 發行檔的 URL。
	 */
	public String getUrl() {
		return _url;
	}

	public String getName() {
		return _name;
	}

	public String getProvider() {
		return _provider;
	}

	public Version getVersion() {
		return _version;
	}
}
