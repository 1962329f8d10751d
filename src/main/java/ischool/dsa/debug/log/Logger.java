/*
 * Collects one request's processing trail as timestamped Log entries and, on save, turns the
 * request, response, user, client, server and exception data into cached strings that are then
 * handed to a BackgroundSaver. Setters and log calls first ask needSave, which combines the
 * per-service switch with the server LogConfig loaded by initialize. Without initialize that
 * config stays null: needSave then ignores it, and the string builders that read it throw, which
 * save catches and turns into empty strings. go marks the start of processing and frozen fixes the
 * processing time. save computes the total time, lets LogFilterCollection veto the write, then
 * fills the strings that the public getters return.
 */
package ischool.dsa.debug.log;

import ischool.dsa.contract.IContract;
import ischool.dsa.debug.log.config.LogConfig;
import ischool.dsa.debug.log.config.LogDataOption;
import ischool.dsa.debug.log.filter.LogFilterCollection;
import ischool.dsa.interfaces.IClientInfo;
import ischool.dsa.interfaces.IServerInfo;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.server.Server;
import ischool.dsa.sharedservices.uds.UDSContract;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.UserInfoHelper;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Iterating a Logger walks its entries in the order they were recorded, which getProcessString
 * relies on to compute step times.
 */
public class Logger implements Iterable<Log> {

    public static final String PARAMETER_NAME = "LogID";

    public static final String PROCESS_TIME_NAME = "ProcessTime";

    // 紀錄 Log 的清單
    private ArrayList<Log> _logs;

    private String _applicationName;

    private String _contractName;

    private String _serviceName;


    // 每個 Logger 會隨機產生一組自己的 LogID
    private String _identity;

    /**
     * Held as given until save converts them to XML strings; they stay null when needSave was
     * false at the time of setting.
     */
    private IClientInfo _clientInfo;
    private IServerInfo _serverInfo;
    private IUserInfo _userInfo;

    /**
     * Raw response and request text; save measures their sizes in bytes and getOptionString
     * decides whether they are kept.
     */
    private String _dsrsp;
    private String _dsreq;

    /**
     * Set by setContract and read by needSave, which drops logging for UDS contracts when the
     * server config turns UDS logging off.
     */
    private boolean _isUDSContract;

    /**
     * Besides producing the exception string, a non-null value lets request and response data
     * through under the OccuredException option.
     */
    private Exception _exception;

    /**
     * Zero until frozen runs; getProcessTime treats zero as not frozen.
     */
    private long _processTime;

    /**
     * Null until initialize runs; needSave then checks only the per-service switch.
     */
    private LogConfig _serverLogConfig;

    /**
     * Set at construction and reset by go, so getLogTime and the process time are measured from
     * the latest go call.
     */
    private long _startTime;

    /**
     * Set only at construction, so the total time in save covers the whole life of the logger,
     * including time before go.
     */
    private long _initialTime;

    /**
     * Total time, request size and response size stay zero until save computes them.
     */
    private long _totalTime;

    private int _requestSize;

    private int _responseSize;

    private boolean _serviceLogEnabled;

    // 儲存前預先處理好的字串
    private String _processString = "";
    /**
     * Like _processString, these stay empty until save fills them, so the getters return snapshot
     * text, not the live objects.
     */
    private String _requestString = "";
    private String _responseString = "";
    private String _userInfoString = "";
    private String _clientInfoString = "";
    private String _serverInfoString = "";
    private String _exceptionString = "";

    /**
     * 取得 Logger 開始處理的時間
     *
     * @return
     */
    public Timestamp getLogTime() {
        return new Timestamp(_startTime);
    }

    /**
     * 初始化 Logger
     */
    public void initialize() {
        // The config is fetched once; later calls keep the first one.
        if (_serverLogConfig == null) {
            _serverLogConfig = Server.getServerHandler().getLogConfig();
        }
    }

    public Logger() {
        _logs = new ArrayList<Log>();
        // A fresh random id per logger, which setIdentity can replace with a non-empty value.
        _identity = UUID.randomUUID().toString();
        _applicationName = "";
        _contractName = "";
        _serviceName = "";

        _processTime = 0;
        _exception = null;

        _serviceLogEnabled = true;

        _startTime = System.currentTimeMillis();
        _initialTime = System.currentTimeMillis();
    }

    /**
     * 取得 Application 的名字
     *
     * @return
     */
    public String getApplicationName() {
        return _applicationName;
    }

    /**
     * 取得 Contract 的名字
     *
     * @return
     */
    public String getContractName() {
        return _contractName;
    }

    /**
     * 取得 Service 的名字
     *
     * @return
     */
    public String getServiceName() {
        return _serviceName;
    }

    /**
     * 取得 LogID, 系統會隨機產生一個不重複的值
     *
     * @return
     */
    public String getIdentity() {
        return _identity;
    }

    /**
     * 取得使用者資訊字串
     *
     * @return
     */
    public String getUserInfo() {
        return _userInfoString;
    }

    /**
     * 取得使用者端資訊字串
     *
     * @return
     */
    public String getClientInfo() {
        return _clientInfoString;
    }

    /**
     * 取得伺服器端資訊字串
     *
     * @return
     */
    public String getServerInfo() {
        return _serverInfoString;
    }

    /**
     * 取得 Request 字串
     *
     * @return
     */
    public String getDSRequest() {
        return _requestString;
    }

    /**
     * 取得 Response 字串
     *
     * @return
     */
    public String getDSResponse() {
        return _responseString;
    }

    /**
     * 取得 ProcessTime 值
     *
     * @return
     */
    public long getProcessTime() {
        // Example: if frozen ran 350 ms after go, this returns 350; before frozen it returns the
        // time elapsed so far. A frozen value of 0 (frozen in the same millisecond) also falls
        // back to the live elapsed time.
        if (_processTime > 0) {
            return _processTime;
        }

        return System.currentTimeMillis() - _startTime;
    }

    /**
     * 取得總共花費的時間
     *
     * @return
     */
    public long getTotalSpendTime() {
        return _totalTime;
    }

    /**
     * 取得 Request 傳入的位元組
     *
     * @return
     */
    public int getRequestSize() {
        return _requestSize;
    }

    /**
     * 取得 Response 傳出的位元組
     *
     * @return
     */
    public int getResponseSize() {
        return _responseSize;
    }

    /**
     * 取得系統內部錯誤訊息
     *
     * @return
     */
    public String getException() {
        return _exceptionString;
    }

    /**
     * 取得處理過程的文字表示方式
     *
     * @return
     */
    public String getProcessLog() {
        return _processString;
    }

    /**
     * 設定使用者識別資訊
     *
     * @param userInfo
     */
    public void setUserInfo(IUserInfo userInfo) {
        // When logging is off, the value is not stored, so the matching string built in save stays
        // empty.
        if (!needSave()) {
            return;
        }

        _userInfo = userInfo;
        log(LogType.Internal, "取得使用者資訊");
    }

    /**
     * 設定使用者端資訊
     *
     * @param client
     */
    public void setClientInfo(IClientInfo client) {
        if (!needSave()) {
            return;
        }

        _clientInfo = client;
        log(LogType.Internal, "取得用戶端資訊");
    }

    /**
     * 設定伺服器資訊
     *
     * @param serverInfo
     */
    public void setServerInfo(IServerInfo serverInfo) {
        if (!needSave()) {
            return;
        }

        _serverInfo = serverInfo;
        log(LogType.Internal, "取得伺服器端資訊");
    }

    /**
     * 設定 DSRequest 的字串
     *
     * @param reqString
     */
    public void setDSRequest(String reqString) {
        // Stored without the needSave check, unlike the other setters; only the trailing log entry
        // is gated.
        _dsreq = reqString;
        log(LogType.Internal, "紀錄 DSRequest");
    }

    /**
     * 設定 DSResponse 字串
     *
     * @param rsp
     */
    public void setDSResponse(String rsp) {
        _dsrsp = rsp;
        log(LogType.Internal, "紀錄 DSResponse");
    }

    /**
     * 設定 Application
     *
     * @param applicationName
     */
    public void setApplication(String applicationName) {
        if (!needSave()) {
            return;
        }

        _applicationName = applicationName;
        log("指定 Application : " + _applicationName);

    }

    /**
     * 記錄 Log (類型:Internal)
     *
     * @param description
     */
    public void log(String description) {
        // Entries are added only while needSave allows it, so a disabled logger keeps an empty
        // trail.
        if (!needSave()) {
            return;
        }

        Log log = new Log(LogType.Internal, description);
        _logs.add(log);
    }

    /**
     * 記錄 Log
     *
     * @param type
     * @param description
     */
    public void log(LogType type, String description) {
        if (!needSave()) {
            return;
        }

        Log log = new Log(type, description);
        _logs.add(log);
    }

    /**
     * 紀錄目前 Contract 名稱
     *
     * @param contract
     */
    public void setContract(IContract contract) {
        if (!needSave()) {
            return;
        }

        // The contract must be non-null, since its name is read directly.
        _contractName = contract.getName();

        // needSave ran before this flag was updated, so the entry for a UDS contract is still
        // added even when UDS logging is off; only later calls are skipped.
        if (contract instanceof UDSContract) {
            _isUDSContract = true;

        } else {
            _isUDSContract = false;
        }

        Log log = new Log(LogType.Internal, "取得 Contract : " + _contractName);
        _logs.add(log);
    }

    /**
     * 紀錄目前執行的 Service 名稱
     *
     * @param serviceName
     */
    public void setServiceName(String serviceName) {
        if (!needSave()) {
            return;
        }

        _serviceName = serviceName;
        log(LogType.Internal, "指定 Service : " + _serviceName);

    }

    /**
     * 紀錄發生的 Exception
     *
     * @param exception
     */
    public void setException(Exception exception) {
        if (!needSave()) {
            return;
        }

        _exception = exception;

        log(LogType.ServerError, "發生 Exception.");
    }

    /**
     * 儲存 Log, 依 LogFilter 過濾後立即儲存
     */
    public void save() {
        if (!needSave()) {
            return;
        }

        // 計算總共花的時間
        _totalTime = System.currentTimeMillis() - _initialTime;

        // A true result from the filter drops the log: sizes and strings are not computed, though
        // the total time is already set.
        if (LogFilterCollection.filter(this)) {
            return;
        }

        // 計算位元組數
        _requestSize = 0;
        if (_dsreq != null) {
            // getBytes uses the platform default charset, so "abc" counts 3 bytes but multi-byte
            // characters count more than one each.
            _requestSize = _dsreq.getBytes().length;
        }

        // 計算位元組數
        _responseSize = 0;
        if (_dsrsp != null) {
            _responseSize = _dsrsp.getBytes().length;
        }

        // Each conversion is guarded on its own, so one failure leaves only that string empty
        // while the others are still saved.
        try {
            _processString = getProcessString();
        } catch (Exception ex) {
            _processString = "";
        }

        try {
            _requestString = getOptionString(_dsreq);
        } catch (Exception ex) {
            _requestString = "";
        }

        try {
            _responseString = getOptionString(_dsrsp);
        } catch (Exception ex) {
            _responseString = "";
        }

        try {
            _userInfoString = getUserInfoString();
        } catch (Exception ex) {
            _userInfoString = "";
        }

        try {
            _clientInfoString = getClientInfoString();
        } catch (Exception ex) {
            _clientInfoString = "";
        }

        try {
            _serverInfoString = getServerInfoString();
        } catch (Exception ex) {
            _serverInfoString = "";
        }

        try {
            _exceptionString = getExceptionString();
        } catch (Exception ex) {
            _exceptionString = "";
        }

        // 立即儲存
        BackgroundSaver saver = new BackgroundSaver();
        // Handed over through saveSync, matching the comment above that the log is stored
        // immediately rather than queued.
        saver.saveSync(this);

    }

    public Iterator<Log> iterator() {
        // Exposes the list's own iterator, so recording a new entry while iterating makes the next
        // step throw ConcurrentModificationException.
        return _logs.iterator();
    }

    public void setIdentity(String logID) {
        // An empty id keeps the generated one; a null id throws NullPointerException.
        if (!logID.isEmpty()) {
            _identity = logID;
        }
    }

    public void setTargetContract(String contractName) {
        // Unlike setContract, this runs without the needSave check and leaves the UDS flag
        // unchanged.
        _contractName = contractName;
        Log log = new Log(LogType.Internal, "指定 Contract : " + _contractName);
        _logs.add(log);
    }

    public void go() {
        _startTime = Calendar.getInstance().getTimeInMillis();

        long t = _startTime;
        // t is the time from the first entry to now; e.g. a first entry at 1000 and go at 1250
        // gives 250. With no entries, t is the absolute start time in milliseconds.
        if (_logs.size() > 0) {
            t = _startTime - _logs.get(0).getTimestamp();
        }

        log("Request 接收資料完成 : " + t);
    }

    public void frozen() {
        long logFrozenTime = Calendar.getInstance().getTimeInMillis();

        // Fixes the process time so later getProcessTime calls stop growing.
        _processTime = logFrozenTime - _startTime;

        log("Frozen Now : " + _processTime);
    }

    public void setServiceLogEnabled(boolean enabled) {
        _serviceLogEnabled = enabled;
    }

    private boolean needSave() {
        // The per-service switch wins over any server config.
        if (!_serviceLogEnabled) {
            return false;
        }

        if (_serverLogConfig != null) {
            if (!_serverLogConfig.isLogEnabled()) {
                return false;
            }

            if (!_serverLogConfig.isLogUDS() && _isUDSContract) {
                return false;
            }
        }

        return true;
    }

    public boolean isDataCompressed() {
        // Throws NullPointerException if initialize has not loaded the config.
        return _serverLogConfig.isCompressData();
    }

    /**
     * 轉換取得 Process 字串
     *
     * @return
     */
    private String getProcessString() {
        // 當設定上不需要寫入 log 時, 回傳空字串
        if (!_serverLogConfig.isLogProcess()) {
            return "";
        }

        // 建立 Processes 節點
        Element processElement = XmlUtil.createElement("Processes");

        // -1 marks no entry seen yet; the first entry sets both values, so its StepSpend and
        // TotalSpend are 0.
        long firstTS = -1;
        long lastTS = -1;

        for (Log log : this) {
            if (firstTS == -1) {
                firstTS = log.getTimestamp();
                lastTS = log.getTimestamp();
            }

            Element logElement = XmlUtil.addElement(processElement, "Log", log.getDescription());

            logElement.setAttribute("Type", log.getLogType().toString());
            // Example: entries at 1000, 1040 and 1100 give StepSpend 0, 40, 60 and TotalSpend 0,
            // 40, 100.
            long stepSpend = log.getTimestamp() - lastTS;
            long totalSpend = log.getTimestamp() - firstTS;

            logElement.setAttribute("StepSpend", String.valueOf(stepSpend));
            logElement.setAttribute("TotalSpend", String.valueOf(totalSpend));

            lastTS = log.getTimestamp();
        }

        String source = XmlHelper.convertToString(processElement);

        // 當有設定需要壓縮時, 進行壓縮, 會產生壓縮字串
        if (_serverLogConfig.isCompressData()) {
            // The compressed text replaces the XML, so readers must decompress it before parsing.
            source = Converter.compressString(source);
        }

        return source;
    }

    /**
     * 轉換取得 UserInfo 的字串
     *
     * @return
     */
    private String getUserInfoString() {
        // Even with logging on, a user info that was never set yields an empty string.
        if (!needSave()) {
            return "";
        }

        if (_userInfo == null) {
            return "";
        }

        Element element = UserInfoHelper.toElement(_userInfo);

        return XmlHelper.convertToString(element);
    }

    /**
     * 轉換取得 ClientInfo 的字串
     *
     * @return
     */
    private String getClientInfoString() {
        if (!needSave()) {
            return "";
        }

        if (_clientInfo == null) {
            return "";
        }

        Element element = XmlUtil.createElement("ClientInfo");

        // Each key becomes a CDATA Item with a Name attribute; a null value throws, which save
        // turns into an empty client string.
        for (String key : _clientInfo.keys()) {
            Object obj = _clientInfo.get(key);

            Element itemElement = XmlUtil.addCDATASection(element, "Item", obj.toString());
            itemElement.setAttribute("Name", key);
        }

        // Children of the request's Header/UserAgent are added as extra Items; any parsing or
        // lookup failure just leaves them out.
        if (_dsreq != null) {
            try {
                Element req = XmlHelper.parseXml(_dsreq);
                Element header = XmlUtil.selectElement(req, "Header");
                Element useragent = XmlUtil.selectElement(header, "UserAgent");
                for (Element e : XmlUtil.selectElements(useragent)) {
                    Element itemElement = XmlUtil.addCDATASection(element, "Item", e.getTextContent());
                    itemElement.setAttribute("Name", e.getNodeName());
                }
            } catch (Exception e) {
                // 無法取得, 不需把錯誤發送出去
            }
        }

        return XmlHelper.convertToString(element);
    }

    /**
     * 轉換取得 ServerInfo 的字串
     *
     * @return
     */
    private String getServerInfoString() {
        if (!needSave()) {
            return "";
        }

        if (_serverInfo == null) {
            return "";
        }

        Element element = XmlUtil.createElement("ServerInfo");

        for (String key : _serverInfo.keys()) {
            Object obj = _serverInfo.get(key);

            Element itemElement = XmlUtil.addElement(element, "Item");
            // Unlike ClientInfo, the value is stored as an attribute named by the key, so each key
            // must be a valid XML attribute name or the DOM call throws.
            itemElement.setAttribute(key, obj.toString());
        }

        return XmlHelper.convertToString(element);
    }

    /**
     * 轉換取得 Req / Rsp 等字串
     *
     * @param source
     * @return
     */
    private String getOptionString(String source) {
        if (!needSave()) {
            return "";
        }

        if (source == null) {
            return "";
        }

        LogDataOption option = _serverLogConfig.getLogDataOption();

        // 如果選擇 Never, 表示都不需要寫入 Log
        if (option == LogDataOption.Never) {
            return "";
        }

        // 如果選擇 OccuredException, 但是卻沒有發生 Exception, 也是不需要寫入 Log
        if (option == LogDataOption.OccuredException && _exception == null) {
            return "";
        }

        // 當需要壓縮時, 壓縮字串
        if (_serverLogConfig.isCompressData()) {
            source = Converter.compressString(source);
        }

        return source;
    }

    /**
     * 轉換取得 Exception 字串
     *
     * @return
     */
    private String getExceptionString() {
        if (_exception == null) {
            return "";
        }

        return getExceptionMessage(_exception).toString();
    }

    private StringBuilder getExceptionMessage(Throwable ex) {

        // Output starts with a newline, then the message and one stack frame per line, then the
        // same block for each cause in turn; a null message is appended as the text "null".
        StringBuilder sb = new StringBuilder("\n");

        if (ex == null) {
            return sb;
        }

        sb.append(ex.getMessage()).append("\n");

        for (StackTraceElement e : ex.getStackTrace()) {
            sb.append(e.toString()).append("\n");
        }

        if (ex.getCause() != null) {
            Throwable innerEx = ex.getCause();
            StringBuilder innerStr = getExceptionMessage(innerEx);
            sb.append(innerStr);
        }

        return sb;
    }

}
