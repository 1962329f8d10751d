/*
 * Reads logging settings from a log configuration element into fields once, in the constructor,
 * and exposes them through getters. Most settings come from child Property elements matched by
 * their Name attribute, read either as text or as their first child element. Enabled is an
 * attribute of the element itself, and the error-report switch and email list come from an
 * OnErrorReport property. outputElement writes part of the settings back in the same Property
 * layout under a new Config element.
 */
package ischool.dsa.debug.log.config;

import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 取得 Log 的基本設定資訊。
 */
public class LogConfig {
	
	/**
	 * First child element of the TargetConfig property, passed through as it is and written back
	 * by outputElement.
	 */
	private Element _targetConfig;
	private boolean _logEnabled;
	private boolean _logUDS;
	private boolean _logProcess;
	private boolean _compressData;
	private boolean _logRequest;
	private boolean _logResponse;
	private LogDataOption _option;
	private boolean _logOnErrorReport;
	/**
	 * Text of each Email element under OnErrorReport, in document order; stays empty when that
	 * property is absent.
	 */
	private ArrayList<String> _reportEmails;
	
	public LogConfig(Element logElement)
	{
		// Enabled is an attribute of the log element itself, not a Property child; false is passed
		// to Converter.toBoolean as the fallback.
		_logEnabled = Converter.toBoolean(logElement.getAttribute("Enabled"), false);
		_logProcess = Converter.toBoolean(getPropertyText(logElement, "LogProcess"), false);
		_logUDS = Converter.toBoolean(getPropertyText(logElement, "LogUDS"), false);
		_logRequest = Converter.toBoolean(getPropertyText(logElement, "LogRequest"));
		_logResponse = Converter.toBoolean(getPropertyText(logElement, "LogResponse"));
		
		_compressData = Converter.toBoolean(getPropertyText(logElement, "CompressData"));
		// getPropertyText returns an empty string when the property is absent, so valueOfString
		// receives "" rather than null in that case.
		String option = getPropertyText(logElement, "LogDataOption");
		_option = LogDataOption.valueOfString(option);
		
		_targetConfig = getPropertyElement(logElement,"TargetConfig");
		
		_logOnErrorReport = false;		
		_reportEmails = new ArrayList<String>();
		
		// 讀取 LogOnErrorReport 的 config 訊息
		Element onErrorReportElement=getPropertyElement(logElement,"OnErrorReport");		
		// Without an OnErrorReport property, error reporting stays off and the email list stays
		// empty.
		if(onErrorReportElement!=null){
			//應該用 Enabled 做判斷是否要実際 report
			_logOnErrorReport =Converter.toBoolean(onErrorReportElement.getAttribute("Enabled"),false);
			for(Element e:XmlUtil.selectElements(onErrorReportElement, "Email")){				
				_reportEmails.add(e.getTextContent());		
			}
		}
	}
	
	public boolean isOnErrorReport(){
		return _logOnErrorReport;
	}
	/**
	 * Returns the internal list itself, so changes a caller makes to it show up in this config.
	 */
	public List<String> getReportEmails(){
		return _reportEmails;
	}
	
	public Element getTargetConfig(){ return _targetConfig; }
	
	public boolean isLogEnabled()
	{
		return _logEnabled;
	}
	
	public boolean isLogProcess()
	{
		return _logProcess;
	}
	
	public boolean isLogUDS()
	{
		return _logUDS;
	}
	
	public boolean isLogRequest()
	{
		return _logRequest;
	}
	
	public boolean isLogResponse()
	{
		return _logResponse;
	}
	
	public LogDataOption getLogDataOption()
	{
		return _option;
	}
	
	public boolean isCompressData()
	{
		return _compressData;
	}
	
	/**
	 * Writes only Enabled, LogProcess, LogUDS, CompressData, LogDataOption and TargetConfig, in
	 * the layout the constructor reads.
	 */
	public Element outputElement()
	{
		Element config = XmlUtil.createElement("Config");
		
		config.setAttribute("Enabled",String.valueOf(_logEnabled));
		addPropertyText(config, "LogProcess", String.valueOf(_logProcess));
		addPropertyText(config, "LogUDS", String.valueOf(_logUDS));
		addPropertyText(config, "CompressData", String.valueOf(_compressData));
		addPropertyText(config, "LogDataOption", _option.toString());
		addPropertyElement(config, "TargetConfig", _targetConfig);
		
		return config;
	}
	
	/**
	 * Finds the Property child whose Name attribute equals propertyName; both getPropertyText and
	 * getPropertyElement go through this lookup.
	 */
	private Element getProperty(Element parentElement, String propertyName)
	{
		return XmlUtil.selectElementByAttribute(parentElement, "Property", "Name", propertyName, true);
	}
	
	private Element getPropertyElement(Element parentElement, String propertyName)
	{
		Element e = getProperty(parentElement, propertyName);
		return XmlUtil.selectFirstElement(e);
	}
	
	private String getPropertyText(Element parentElement, String propertyName)
	{
		Element e = getProperty(parentElement, propertyName);
		
		if(e!=null)
			return e.getTextContent();
		else
			return "";
	}

	/**
	 * Appends a new Property child named propertyName, mirroring getProperty so that outputElement
	 * produces a layout the constructor can read back.
	 */
	private Element addProperty(Element parentElement, String propertyName)
	{
		Element e = XmlUtil.addElement(parentElement, "Property");
		e.setAttribute("Name", propertyName);
		return e;
	}
	
	private void addPropertyText(Element parentElement, String propertyName, String value)
	{
		Element e = addProperty(parentElement, propertyName);
		e.setTextContent(value);
	}
	
	private void addPropertyElement(Element parentElement, String propertyName, Element content)
	{
		Element e = addProperty(parentElement, propertyName);
		XmlUtil.appendElement(e, content);
	}
}
