/*
 * Exposes log records as document-service operations: each method reads fields from the request
 * content element, fills in defaults or rejects bad values, opens an ILogManager from LogFactory,
 * makes one call on it and sets the returned element as the response content. Each manager is
 * disposed in a finally block, so it is released even when the call throws, and no manager
 * outlives or is shared between calls. tryLog works differently: it writes a test record through a
 * Logger and reports the outcome. Every check that throws DSAServiceException runs before a
 * manager is created.
 */
package ischool.dsa.coreservices;

import ischool.dsa.contract.IContract;
import ischool.dsa.debug.log.LogFactory;
import ischool.dsa.debug.log.Logger;
import ischool.dsa.debug.log.manager.ILogManager;
import ischool.dsa.debug.log.manager.TargetType;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.server.Server;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.ExceptionUtil;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

public class DSLogManager extends DocumentService
{

	/**
	 * 取得單一 Log
	 * 
	 * 請求: <LogID>
	 */
	public void getLog()
	{
		Element req = this.request.getContent();

		String identity = XmlUtil.getElementText(req, "LogID");

		// A blank LogID is rejected before a manager is opened, so no manager has to be disposed
		// on this path.
		if (identity.isEmpty())
		{
			throw new DSAServiceException("Log.GetLog", "", "不可缺少 LogID.");
		}
		// The finally block disposes the manager whether getLog returns or throws; the response is
		// only set when getLog returns.
		ILogManager lm = LogFactory.createLogManager();
		try
		{
			Element logElement = lm.getLog(identity);
			this.response.setContent(logElement);
		}
		finally
		{
			lm.dispose();
		}
	}

	/**
	 * 一次取得多筆 Log
	 * 
	 * 請求: 多個 <LogID>
	 */
	public void getLogs()
	{
		Element req = this.request.getContent();

		ArrayList<String> list = new ArrayList<String>();
		for (Element each : XmlUtil.selectElements(req, "LogID"))
		{
			String logID = each.getTextContent();
			// Blank LogID entries are skipped rather than rejected, so a request whose IDs are all
			// blank still reaches getLogs with an empty list.
			if (logID.isEmpty())
			{
				continue;
			}
			list.add(logID);
		}

		ILogManager lm = LogFactory.createLogManager();
		try
		{
			Element logElement = lm.getLogs(list);
			this.response.setContent(logElement);
		}
		finally
		{
			lm.dispose();
		}
	}

	/**
	 * 取得單一 Log，包含 ProcessLog
	 * 
	 * 請求: <LogID>
	 */
	public void getProcessLog()
	{
		Element req = this.request.getContent();

		String identity = XmlUtil.getElementText(req, "LogID");

		if (identity.isEmpty())
		{
			throw new DSAServiceException("Log.GetLog", "", "不可缺少 LogID.");
		}
		ILogManager lm = LogFactory.createLogManager();
		try
		{
			Element logElement = lm.getProcessLog(identity);
			this.response.setContent(logElement);
		}
		finally
		{
			lm.dispose();
		}
	}

	/**
	 * 取得記錄數量，回傳 <Count>
	 * 
	 * 請求:
	 * <ServerName>
	 * 
	 * <ApplicationName>
	 * 
	 * <ContractName>
	 * 
	 * <ServiceName>
	 */
	public void getCount()
	{
		Element req = this.request.getContent();
		// None of the four filters is checked here; blank values are passed to getLogCount exactly
		// as read.
		String serverName = XmlUtil.getElementText(req, "ServerName");
		String appName = XmlUtil.getElementText(req, "ApplicationName");
		String contractName = XmlUtil.getElementText(req, "ContractName");
		String serviceName = XmlUtil.getElementText(req, "ServiceName");

		ILogManager lm = LogFactory.createLogManager();
		try
		{
			int count = lm.getLogCount(serverName, appName, contractName,
					serviceName);
			// The count goes back as text in a single element; a count of 42 becomes
			// <Count>42</Count>.
			Element countElement = XmlUtil.createElement("Count");
			countElement.setTextContent(String.valueOf(count));
			this.response.setContent(countElement);
		}
		finally
		{
			lm.dispose();
		}
	}
	
	/**
	 * 取得排名數據
	 * 
	 * 請求:
	 * <Target></Target>
	 * 
	 * <Top></Top>
	 * 
	 * <StartTime></StartTime>
	 * 
	 * <EndTime></EndTime>
	 */
	public void rank()
	{
		Element req = this.request.getContent();
		String target = XmlUtil.getElementText(req, "Target");
		String top = XmlUtil.getElementText(req, "Top");
		String startTime = XmlUtil.getElementText(req, "StartTime");
		String endTime = XmlUtil.getElementText(req, "EndTime");
		
		// Integer.MAX_VALUE is passed as the fallback, the same pattern getRangeLog's comment
		// calls the default, so an absent Top leaves the ranking effectively unlimited.
		int topNumber = Converter.toInteger(top, Integer.MAX_VALUE);
		// Target is mapped to a TargetType by valueOfIgnoreCase; how an unknown name is handled is
		// decided there.
		TargetType type = TargetType.valueOfIgnoreCase(target);
		
		ILogManager lm = LogFactory.createLogManager();
		try
		{
			Element rsp = lm.rank(type, topNumber, startTime, endTime);
			this.response.setContent(rsp);
		}
		finally
		{
			lm.dispose();
		}
	}
	
	/**
	 * 取得指定範圍的 Log
	 * 
	 * 請求:
	 * <StartTime></StartTime>
	 * 
	 * <EndTime></EndTime>
	 * 
	 * <Limit></Limit>
	 * 
	 * <Offset></Offset>
	 */
	public void getRangeLog()
	{
		Element content = this.request.getContent();
		
		String startString = XmlUtil.getElementText(content, "StartTime");
		String endString = XmlUtil.getElementText(content, "EndTime");
		String limitString = XmlUtil.getElementText(content, "Limit");
		String offsetString = XmlUtil.getElementText(content, "Offset");
		
		//若無輸入起始值，預設為 1970 年的時間
		Date start;
		if (startString.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			// Month 0 is January in Calendar, and set(year, month, day) leaves hour, minute,
			// second and millisecond at the values from getInstance, so the default start carries
			// the current time of day.
			cal.set(1970, 0, 1);
			start = cal.getTime();
		}
		else
		{
			//字串中包含空白時視為含時間的日期，否則以短日期轉換
			if (startString.contains(" "))
			{
				start = Converter.toDate(startString);
			}
			else
			{
				start = Converter.toShortDate(startString);
			}
			
			// Either converter signals a failed parse by returning null, which becomes error 001
			// before any manager is opened.
			if (start == null)
			{
				throw new DSAServiceException(this, "001", "錯誤的 StartTime 格式");
			}
		}
		
		//若無輸入結束值，預設為目前時間
		Date end;
		if (endString.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			end = cal.getTime(); 
		}
		else
		{
			// Same rule as StartTime: a value with a space goes through toDate, one without goes
			// through toShortDate.
			if (endString.contains(" "))
			{
				end = Converter.toDate(endString);
			}
			else
			{
				end = Converter.toShortDate(endString);
			}
			
			if (end == null)
			{
				throw new DSAServiceException(this, "001", "錯誤的 EndTime 格式");
			}
		}
		
		//若沒有輸入取得筆數及起始位置，預設為 100 筆及第 0 筆
		int limit = Converter.toInteger(limitString, 100);
		int offset = Converter.toInteger(offsetString, 0);
		
		ILogManager lm = LogFactory.createLogManager();
		try
		{
			// Both bounds are now non-null Dates; limit and offset are handed over unchecked, so a
			// negative or zero value is interpreted by the log manager.
			Element rsp = lm.getLog(start, end, limit, offset);
			this.response.setContent(rsp);
		}
		finally
		{
			lm.dispose();
		}
	}

	//save a test log entry and report whether it succeeded
	public void tryLog()
	{
		Logger logger = new Logger();
		// A fresh random UUID identifies the test record; initialize runs before any setter so the
		// identity and user info are applied to an initialized logger.
		String logID = UUID.randomUUID().toString();
		logger.initialize();
		logger.setIdentity(logID);
		logger.setUserInfo(this.userInfo);
		
		Element rsp = XmlUtil.createElement("Response");
		// The response echoes the server's log configuration next to the Test result, so a failed
		// insert can be read against the settings in use.
		XmlUtil.appendElement(rsp, Server.getServerHandler().getLogConfig().outputElement());
		Element testElement = XmlUtil.addElement(rsp, "Test");
		testElement.setAttribute("Name", "Insert");
		try
		{
			// The cast sits inside the try, so a contract that is not an IContract is reported as
			// an Error element instead of failing the call.
			IContract contract = (IContract) this.contract;
			logger.setTargetContract(contract.getName());
			logger.setApplication(contract.getApplicationName());
			logger.setDSRequest(this.request.getXML());
			// The response XML is captured here, before setContent at the end of the method, so
			// the saved record holds the response as it was before this method filled it.
			logger.setDSResponse(this.response.getXML());
			logger.save();
			testElement.setTextContent("Succeed");
		}
		catch (Exception ex)
		{
			// On failure the Test element gets an Error child with the message and no Succeed
			// text; the exception is not rethrown.
			String msg = ExceptionUtil.getErrorMessage(ex);
			XmlUtil.addElement(testElement, "Error", msg);
		}
		this.response.setContent(rsp);
	}

	public void removeLog()
	{
		Element content = this.request.getContent();

		String startString = XmlUtil.getElementText(content, "StartTime");
		String endString = XmlUtil.getElementText(content, "EndTime");

		//若無輸入起始值，預設為 1970 年的時間
		Date start;
		if (startString.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			cal.set(1970, 0, 1);
			start = cal.getTime();
		}
		else
		{
			// Unlike getRangeLog, both bounds go through toDate only, with no short-date branch; a
			// null result means the text could not be parsed.
			start = Converter.toDate(startString);
			if (start == null)
			{
				throw new DSAServiceException(this, "001", "錯誤的 StartTime 格式");
			}
		}

		//若無輸入結束值，預設為目前時間
		Date end;
		if (endString.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			end = cal.getTime();
		}
		else
		{
			end = Converter.toDate(endString);
			if (end == null)
			{
				throw new DSAServiceException(this, "001", "錯誤的 EndTime 格式");
			}
		}

		ILogManager lm = LogFactory.createLogManager();
		try
		{
			// The empty <Succeed/> element is only set after removeLog returns; if it throws, the
			// exception propagates and the manager is still disposed.
			lm.removeLog(start, end);
			Element rsp = XmlUtil.createElement("Succeed");
			this.response.setContent(rsp);
		}
		finally
		{
			lm.dispose();
		}
	}

	/**
	 * 執行查詢指令並回傳結果
	 * @see ILogManager#query(String)
	 */
	public void query()
	{
		Element content = this.request.getContent();
		String command = XmlUtil.getElementText(content, "Command");
		// A blank Command is rejected before the manager is opened; the command text is passed to
		// query unchanged.
		if (command.isEmpty())
			throw new DSAServiceException("DSDBManager.command", "", "Command 節點不可空白");

		ILogManager lm = LogFactory.createLogManager();
		try
		{
			Element rsp = lm.query(command);
			this.response.setContent(rsp);
		}
		finally
		{
			lm.dispose();
		}
	}

	public void command()
	{
		Element content = this.request.getContent();
		String command = XmlUtil.getElementText(content, "Command");
		if (command.isEmpty())
			throw new DSAServiceException("DSDBManager.command", "", "Command 節點不可空白");

		ILogManager lm = LogFactory.createLogManager();
		try
		{
			// command returns nothing, so success is reported with an empty <Succeed/> element
			// once the call returns without throwing.
			lm.command(command);
			Element rsp = XmlUtil.createElement("Succeed");
			this.response.setContent(rsp);
		}
		finally
		{
			lm.dispose();
		}
	}

}
