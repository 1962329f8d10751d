/*
 * Exposes JVM and host diagnostics as service methods that each build an XML tree under a
 * DiagnosticsData root and hand it to the inherited response. The data comes from the
 * java.lang.management beans. getDiagnosticsData combines the runtime, class-loading,
 * operating-system and memory sections into one tree. The narrower methods repeat the
 * operating-system or memory section on its own, describe the calling thread, or list the
 * in-flight requests that the shared server handler tracks. Each collecting method reads fresh
 * values, keeps no state between calls and ends by setting the response content to its root.
 */
package ischool.dsa.coreservices;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.SharedServiceServerHandler;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;
import ischool.dsa.utility.request.RequestSpy;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class JavaDiagnostics extends DocumentService
{

	/**
	 * 取得 JVM 的診斷資料。
	 */
	public void getDiagnosticsData()
	{
		// Every collecting method starts a new root with this same name, so callers can read all
		// responses the same way whichever sections are present.
		Element root = XmlUtil.createElement("DiagnosticsData");

		// The timestamp marks when the snapshot was taken, and its text layout comes from
		// Converter.toDateString.
		XmlUtil.addElement(root, "Timestamp", Converter.toDateString(new Date()));

		// RuntimeMXBean
		Element xmlRuntime = XmlUtil.addElement(root, "RuntimeMXBean");
		RuntimeMXBean rtmxbean = ManagementFactory.getRuntimeMXBean();
		// One InputArguments element is added per JVM launch argument, in the order the runtime
		// bean returns them; an empty list adds no elements.
		List<String> arguments = rtmxbean.getInputArguments();
		for (String arg : arguments)
		{
			XmlUtil.addElement(xmlRuntime, "InputArguments", arg);
		}

		// Each system property becomes a SystemProperty element with the key in its Name attribute
		// and the value as text; the property map is fetched again for every value rather than
		// kept in a local.
		for (String pty : rtmxbean.getSystemProperties().keySet())
		{
			Element elm = XmlUtil.addElement(xmlRuntime, "SystemProperty");
			elm.setAttribute("Name", pty);
			String val = rtmxbean.getSystemProperties().get(pty);
			elm.setTextContent(val);
		}

		// The boot class path is added only when the JVM reports support for it, because
		// getBootClassPath throws UnsupportedOperationException otherwise.
		if (rtmxbean.isBootClassPathSupported())
		{
			XmlUtil.addElement(xmlRuntime, "BootClassPath", rtmxbean.getBootClassPath());
		}

		XmlUtil.addElement(xmlRuntime, "ClassPath", rtmxbean.getClassPath());
		XmlUtil.addElement(xmlRuntime, "LibraryPath", rtmxbean.getLibraryPath());
		XmlUtil.addElement(xmlRuntime, "ManagementSpecVersion", rtmxbean.getManagementSpecVersion());

		// ClassLoadingMXBean
		ClassLoadingMXBean clmxbean = ManagementFactory.getClassLoadingMXBean();
		Element xmlClassLoading = XmlUtil.addElement(root, "ClassLoadingMXBean");
		// The total counts every class loaded since JVM start, so loaded equals total minus
		// unloaded; for example, 5200 total and 200 unloaded gives 5000 loaded.
		XmlUtil.addElement(xmlClassLoading, "LoadedClassCount", String.valueOf(clmxbean.getLoadedClassCount()));
		XmlUtil.addElement(xmlClassLoading, "TotalLoadedClassCount",
				String.valueOf(clmxbean.getTotalLoadedClassCount()));
		XmlUtil.addElement(xmlClassLoading, "UnloadedClassCount", String.valueOf(clmxbean.getUnloadedClassCount()));

		// OperatingSystemMXBean
		OperatingSystemMXBean osmxbean = ManagementFactory.getOperatingSystemMXBean();
		Element xmlOperatingSystemMXBean = XmlUtil.addElement(root, "OperatingSystemMXBean");
		XmlUtil.addElement(xmlOperatingSystemMXBean, "AvailableProcessors",
				String.valueOf(osmxbean.getAvailableProcessors()));
		// getSystemLoadAverage returns a negative number when the platform cannot supply it, and
		// that negative value is written as is.
		XmlUtil.addElement(xmlOperatingSystemMXBean, "SystemLoadAverage",
				String.valueOf(osmxbean.getSystemLoadAverage()));

		// The memory and CPU-time getters exist only on the com.sun.management extension; if the
		// bean does not implement it, the six elements below are left out entirely rather than
		// filled with placeholders.
		if (osmxbean instanceof com.sun.management.OperatingSystemMXBean)
		{
			com.sun.management.OperatingSystemMXBean sunosmxbean = (com.sun.management.OperatingSystemMXBean) osmxbean;

			// Each value starts as a placeholder string and is overwritten only if its getter
			// returns normally, so a getter that throws leaves the placeholder in the output
			// without stopping the other metrics.
			String commitedVirtualMemorySize = "無法取得！";
			String freePhysicalMemorySize = "無法取得！";
			String freeSwapSpaceSize = "無法取得！";
			String totalPhysicalMemorySize = "無法取得！";
			String totalSwapSpaceSize = "無法取得！";
			String processCpuTime = "無法取得！";

			try
			{
				commitedVirtualMemorySize = String.valueOf(sunosmxbean.getCommittedVirtualMemorySize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				freePhysicalMemorySize = String.valueOf(sunosmxbean.getFreePhysicalMemorySize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				freeSwapSpaceSize = String.valueOf(sunosmxbean.getFreeSwapSpaceSize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				totalPhysicalMemorySize = String.valueOf(sunosmxbean.getTotalPhysicalMemorySize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				totalSwapSpaceSize = String.valueOf(sunosmxbean.getTotalSwapSpaceSize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				processCpuTime = String.valueOf(sunosmxbean.getProcessCpuTime());
			}
			catch (Exception ex)
			{
			}

			// Elements are appended only after all six getters have run, always in this fixed
			// order, so all six children appear even when every value is the placeholder.
			XmlUtil.addElement(xmlOperatingSystemMXBean, "CommittedVirtualMemorySize", commitedVirtualMemorySize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "FreePhysicalMemorySize", freePhysicalMemorySize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "FreeSwapSpaceSize", freeSwapSpaceSize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "TotalPhysicalMemorySize", totalPhysicalMemorySize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "TotalSwapSpaceSize", totalSwapSpaceSize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "ProcessCpuTime", processCpuTime);
		}

		// MemoryMXBean
		MemoryMXBean memmxbean = ManagementFactory.getMemoryMXBean();
		Element xmlMemoryMXBean = XmlUtil.addElement(root, "MemoryMXBean");
		Element hmUsage = XmlUtil.addElement(xmlMemoryMXBean, "HeapMemoryUsage");
		Element nhmUsage = XmlUtil.addElement(xmlMemoryMXBean, "NonHeapMemoryUsage");
		// Usage figures are in bytes; heap and non-heap are read as two separate snapshots, so
		// they are not taken at exactly the same instant.
		MemoryUsage objhmUsage = memmxbean.getHeapMemoryUsage();
		MemoryUsage objnhmUsage = memmxbean.getNonHeapMemoryUsage();
		XmlUtil.addElement(hmUsage, "Init", String.valueOf(objhmUsage.getInit()));
		XmlUtil.addElement(hmUsage, "Used", String.valueOf(objhmUsage.getUsed()));
		// getMax yields -1 when no maximum is defined, which is written out as the string -1.
		XmlUtil.addElement(hmUsage, "Max", String.valueOf(objhmUsage.getMax()));
		XmlUtil.addElement(nhmUsage, "Init", String.valueOf(objnhmUsage.getInit()));
		XmlUtil.addElement(nhmUsage, "Used", String.valueOf(objnhmUsage.getUsed()));
		XmlUtil.addElement(nhmUsage, "Max", String.valueOf(objnhmUsage.getMax()));

		// The content is set last, so an exception from a getter outside the try blocks leaves the
		// response content unchanged by this method.
		this.response.setContent(root);
	}

	/**
	 * 取得作業系統等級的資訊。
	 */
	public void getOperatingSystemData()
	{
		Element root = XmlUtil.createElement("DiagnosticsData");

		// OperatingSystemMXBean
		OperatingSystemMXBean osmxbean = ManagementFactory.getOperatingSystemMXBean();
		Element xmlOperatingSystemMXBean = XmlUtil.addElement(root, "OperatingSystemMXBean");
		XmlUtil.addElement(xmlOperatingSystemMXBean, "AvailableProcessors",
				String.valueOf(osmxbean.getAvailableProcessors()));
		XmlUtil.addElement(xmlOperatingSystemMXBean, "SystemLoadAverage",
				String.valueOf(osmxbean.getSystemLoadAverage()));

		// This repeats the operating-system section and placeholder handling of
		// getDiagnosticsData, under its own root and without a timestamp.
		if (osmxbean instanceof com.sun.management.OperatingSystemMXBean)
		{
			com.sun.management.OperatingSystemMXBean sunosmxbean = (com.sun.management.OperatingSystemMXBean) osmxbean;

			String commitedVirtualMemorySize = "無法取得！";
			String freePhysicalMemorySize = "無法取得！";
			String freeSwapSpaceSize = "無法取得！";
			String totalPhysicalMemorySize = "無法取得！";
			String totalSwapSpaceSize = "無法取得！";
			String processCpuTime = "無法取得！";

			try
			{
				commitedVirtualMemorySize = String.valueOf(sunosmxbean.getCommittedVirtualMemorySize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				freePhysicalMemorySize = String.valueOf(sunosmxbean.getFreePhysicalMemorySize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				freeSwapSpaceSize = String.valueOf(sunosmxbean.getFreeSwapSpaceSize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				totalPhysicalMemorySize = String.valueOf(sunosmxbean.getTotalPhysicalMemorySize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				totalSwapSpaceSize = String.valueOf(sunosmxbean.getTotalSwapSpaceSize());
			}
			catch (Exception ex)
			{
			}

			try
			{
				processCpuTime = String.valueOf(sunosmxbean.getProcessCpuTime());
			}
			catch (Exception ex)
			{
			}

			XmlUtil.addElement(xmlOperatingSystemMXBean, "CommittedVirtualMemorySize", commitedVirtualMemorySize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "FreePhysicalMemorySize", freePhysicalMemorySize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "FreeSwapSpaceSize", freeSwapSpaceSize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "TotalPhysicalMemorySize", totalPhysicalMemorySize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "TotalSwapSpaceSize", totalSwapSpaceSize);
			XmlUtil.addElement(xmlOperatingSystemMXBean, "ProcessCpuTime", processCpuTime);
		}

		this.response.setContent(root);
	}

	/**
	 * 取得記憶體使用資料。
	 */
	public void getMemoryUsageData()
	{
		// This repeats the memory section of getDiagnosticsData without a timestamp; the root also
		// gets an empty Thread element after it.
		Element root = XmlUtil.createElement("DiagnosticsData");

		// MemoryMXBean
		MemoryMXBean memmxbean = ManagementFactory.getMemoryMXBean();
		Element xmlMemoryMXBean = XmlUtil.addElement(root, "MemoryMXBean");
		Element hmUsage = XmlUtil.addElement(xmlMemoryMXBean, "HeapMemoryUsage");
		Element nhmUsage = XmlUtil.addElement(xmlMemoryMXBean, "NonHeapMemoryUsage");
		MemoryUsage objhmUsage = memmxbean.getHeapMemoryUsage();
		MemoryUsage objnhmUsage = memmxbean.getNonHeapMemoryUsage();
		XmlUtil.addElement(hmUsage, "Init", String.valueOf(objhmUsage.getInit()));
		XmlUtil.addElement(hmUsage, "Used", String.valueOf(objhmUsage.getUsed()));
		XmlUtil.addElement(hmUsage, "Max", String.valueOf(objhmUsage.getMax()));
		XmlUtil.addElement(nhmUsage, "Init", String.valueOf(objnhmUsage.getInit()));
		XmlUtil.addElement(nhmUsage, "Used", String.valueOf(objnhmUsage.getUsed()));
		XmlUtil.addElement(nhmUsage, "Max", String.valueOf(objnhmUsage.getMax()));

		// Thread
		XmlUtil.addElement(root, "Thread");

		this.response.setContent(root);
	}

	/**
	 * 取得執行緒資料。
	 */
	public void getThreadData()
	{
		Element root = XmlUtil.createElement("DiagnosticsData");

		// Thread
		ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
		Element xmlThread = XmlUtil.addElement(root, "Thread");

		// The current thread is alive while it runs this code, so getThreadInfo returns a non-null
		// ThreadInfo here.
		ThreadInfo tinfo = threadmxbean.getThreadInfo(Thread.currentThread().getId());

		// ThreadName
		XmlUtil.addElement(root, "ThreadName", tinfo.getThreadName());

		// ThreadState
		XmlUtil.addElement(root, "State", Thread.currentThread().getState().toString());

		// StackTrace
		StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
		// Frames come most recent first, so the first Stack entries are getStackTrace itself and
		// this method, followed by its callers; each frame records only the class and method,
		// while ThreadName and State sit directly under the root, not under Thread.
		for (StackTraceElement stack : stacks)
		{
			Element xmlstack = XmlUtil.addElement(xmlThread, "Stack");
			xmlstack.setAttribute("ClassName", stack.getClassName());
			xmlstack.setAttribute("MethodName", stack.getMethodName());
		}

		this.response.setContent(root);
	}

	/**
	 * 取得目前執行中請求的執行緒狀態。
	 */
	public void getThreadsStatus()
	{
		Element root = XmlUtil.createElement("DiagnosticsData");
		XmlUtil.addElement(root, "Timestamp", Converter.toDateString(new Date()));

		// The cast requires the running server handler to be a SharedServiceServerHandler; any
		// other handler type throws ClassCastException before any content is set.
		SharedServiceServerHandler sssh = (SharedServiceServerHandler) Server.getServerHandler();
		HashMap<Thread, RequestSpy> runnings = sssh.getRunningRequests();
		// The whole walk over the running-request map happens while holding the handler's spy
		// lock, so code that changes the map under the same lock cannot alter it mid-iteration;
		// the map reference itself is fetched before locking.
		synchronized (sssh.getSpySyncRoot())
		{
			// One Running element is added per registered thread; with no requests in flight, only
			// the Timestamp appears.
			for (Thread t : runnings.keySet())
			{
				RequestSpy spy = runnings.get(t);
				String service = spy.getServiceName();
				Element running = XmlUtil.addElement(root, "Running");
				XmlUtil.addElement(running, "ThreadID", String.valueOf(t.getId()));
				XmlUtil.addElement(running, "ThreadName", t.getName());
				XmlUtil.addElement(running, "ThreadState", String.valueOf(t.getState()));
				XmlUtil.addElement(running, "Service", service);
				XmlUtil.addElement(running, "Application", spy.getApplicationName());
				XmlUtil.addElement(running, "Contract", spy.getContractName());
				XmlUtil.addElement(running, "IPAddress", spy.getIPAddress());
				XmlUtil.addElement(running, "UserName", spy.getUserName());
				// SpendTime is the millisecond figure reported by RequestSpy for that request,
				// written as a plain number.
				XmlUtil.addElement(running, "SpendTime", String.valueOf(spy.getSpendTimeMillis()));
			}
		}

		this.response.setContent(root);
	}

	public static void main(String[] args)
	{
	}
}
