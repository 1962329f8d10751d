/*
 * Turns a service request into a batch of UDT updates. For each matching record element in the
 * request content, it builds a Request tree of table-named records, each holding a Field element
 * and a condition element. A physical adapter converts that tree to SQL statements, which run as
 * one batch on a fresh default connection. The summed affected-row count is returned as a Record
 * element, and timing figures are added to the response header. initialize must run before
 * execute, because execute reads the definition and context it stores.
 */
package ischool.uds.executor.udt.update;

import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.utility.XmlUtil;
import ischool.uds.exception.UDSException;
import ischool.uds.executor.IExecutor;
import ischool.uds.executor.udt.condition.DefinitionConditionHandler;
import ischool.uds.executor.udt.insert.field.DefinitionInsertFieldsHandler;
import ischool.udt.IDMLEngine;
import ischool.udt.UDTFactory;
import ischool.udt.services.adapter.PhysicalAdapter;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateUDTExecutor implements IExecutor {

    /**
     * Service definition read by execute. It must contain TableName, and RequestRecordElement
     * chooses which request children count as records.
     */
    private Element _definition;
    private IServiceContext _context;

    @Override
    public void execute() {

        // Start time in milliseconds, the baseline for every duration written to the header.
        long s1 = Calendar.getInstance().getTimeInMillis();

        //驗證是否有TableName結點 有的話繼續執行
        if (!XmlUtil.hasElement(_definition, "TableName"))
        {
            // Checked before the handlers are built, so a definition without TableName fails
            // before any request parsing.
            throw new UDSException("Definition 描述錯誤, 缺少必要節點 TableName");
        }

        String responseRootName = "Response";
        //取得該Service的InsertFields檢查結果，生成Insert用的Field陣列。
        DefinitionInsertFieldsHandler fieldHandler = new DefinitionInsertFieldsHandler(_context, _definition);
        //取得該Service的Condition檢查結果，生成Condition轉換的結果。
        DefinitionConditionHandler conditionHandler = new DefinitionConditionHandler(_context, _definition);

        // Root of the generated request tree; every record appended below it is later handed to
        // convertUpdate.
        Element rootElement = XmlUtil.createElement("Request");
        Document reqDoc = rootElement.getOwnerDocument();



        // 取得Request相關資訊.

        String tableName = XmlUtil.getElementText(_definition, "TableName");
        String requestRecordElement = XmlUtil.getElementText(_definition, "RequestRecordElement");

        if (_context.getDSRequest().getContent() == null)
        {
            // With no request content, execute returns here, so no connection is opened and
            // neither response content nor header timings are set.
            return;
        }

        Element request = _context.getDSRequest().getContent();

        // Example: with TableName "Student" and an empty RequestRecordElement, only children named
        // Student are processed.
        String recordName = requestRecordElement.isEmpty() ? tableName : requestRecordElement;

        // 依據批次模式需求設定
        int index = 0;

        long maxFieldDuring = 0;
        int maxFieldDuringIndex = 0;

        long maxConditionDuring = 0;
        int maxConditionDuringIndex = 0;

        // Only direct element children whose name equals recordName are used; text nodes and other
        // elements are skipped.
        for (int i = 0; i < request.getChildNodes().getLength(); i++)
        {
            Node node = request.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                    node.getNodeName().equals(recordName))
            {
                // 取得第一個欄位, 然後由該欄位取得源頭欄位對應的內容, 由於只有結果, 因此只
                // 能尋找1堦.
                long dst1 = Calendar.getInstance().getTimeInMillis();
                Element reqRecordElement = (Element)node;
                List<Element> fieldElements = fieldHandler.generateInsertFields(reqRecordElement);
                // 如果沒有傳入InsertField不做任何事
                if(fieldElements.size() == 0)
                {
                    // A record without fields adds nothing to the tree and does not advance index,
                    // so it is left out of the AvgDuring divisor.
                    continue;
                }

                Element recordElement = reqDoc.createElement(tableName);
                rootElement.appendChild(recordElement);
                Element fieldRootElement = reqDoc.createElement("Field");
                recordElement.appendChild(fieldRootElement);

                for(Element rec : fieldElements)
                {
                    // Field elements are cloned and imported into reqDoc because a DOM node cannot
                    // be appended to a tree owned by another document.
                    Node recNode = reqDoc.importNode(rec.cloneNode(true), true);
                    fieldRootElement.appendChild(recNode);
                }

                long dst2 = Calendar.getInstance().getTimeInMillis();

                //增加 Conditions To Request
                Element conditionElement = conditionHandler.generateConditoinFields(reqRecordElement);

                //將條件塞進Record結點下
                Node conditionNode = reqDoc.importNode(conditionElement.cloneNode(true), true);
                // The condition goes after the Field element, so each record holds its fields
                // first and then its condition.
                recordElement.appendChild(conditionNode);

                long dst3 = Calendar.getInstance().getTimeInMillis();

                // ds1 is the field-building time for this record and ds2 the condition-building
                // time. The strict comparisons keep the earliest index on ties, and both indexes
                // stay 0 when every duration is 0.
                long ds1 = (dst2 - dst1);
                long ds2 = (dst3 - dst2);
                if(ds1 > maxFieldDuring)
                {
                    maxFieldDuring = ds1;
                    maxFieldDuringIndex = index;
                }
                if(ds2 > maxConditionDuring)
                {
                    maxConditionDuring = ds2;
                    maxConditionDuringIndex = index;
                }
                index++;
            }
        }


        //準備好Requet Tag ,且已經由Definition XML 中將有用的資訊 從Request Xml取出
        //下面要呼叫UDT的Engine進行更新
        long reqCompletedTime = Calendar.getInstance().getTimeInMillis();
        //建立回應結點
        Element rsp = XmlUtil.createElement(responseRootName);
        Document doc = rsp.getOwnerDocument();

        // A new connection is opened for each execute and closed in the finally block. Close
        // failures are swallowed so they cannot replace the result or the original exception.
        Connection connection = _context.newDefaultConnection();
        long getUDTResultTime;
        try
        {
            IDMLEngine dml = UDTFactory.createDML(connection);
            PhysicalAdapter adapter = new PhysicalAdapter(connection);
            String[] sqls = adapter.convertUpdate(rootElement);

            // The batch yields one count per generated statement.
            int[] results = dml.batchUpdate(sqls);

            getUDTResultTime = Calendar.getInstance().getTimeInMillis();

            //加總各SQL影響的筆數
            int count = 0;
            // Example: results {1, 0, 2} give a count of 3.
            for (int rc : results)
            {
                count += rc;
            }
            Element countElement = doc.createElement("Record");

            countElement.setTextContent(String.valueOf(count));

            rsp.appendChild(countElement);


        }catch (Exception ex)
        {
            // Any failure in conversion or execution is wrapped here; the connection is still
            // closed by the finally block.
            throw new UDSException("執行UDT update 時發生執行錯誤", ex);
        } finally
        {
            try
            {
                connection.close();
            }catch(Exception e){
                // ignore
            }
        }

        // Response content is set only after the batch has succeeded.
        _context.getDSResponse().setContent(rsp);

        long s2 = Calendar.getInstance().getTimeInMillis();
        //時間額外訊息，此區塊放在DSResponse的Header內。
        Element headerElement = _context.getDSResponse().getHeader();
        Document headDoc = headerElement.getOwnerDocument();
        Element duringElement = headDoc.createElement("During");
        duringElement.setTextContent(String.valueOf(s2 - s1));
        headerElement.appendChild(duringElement);
        //==================================================================
        Element rcd = headDoc.createElement("RequestCompletedDuring");
        rcd.setTextContent(String.valueOf(reqCompletedTime - s1));
        headerElement.appendChild(rcd);

        Element ued = headDoc.createElement("UDTExcutionDuring");
        // getUDTResultTime is assigned only inside the try block, which is certain to have
        // completed if execution reaches this point.
        ued.setTextContent(String.valueOf(getUDTResultTime - reqCompletedTime));
        headerElement.appendChild(ued);

        Element rpt = headDoc.createElement("GenerateResponseDuring");
        rpt.setTextContent(String.valueOf(s2 - getUDTResultTime));
        headerElement.appendChild(rpt);

        //==================================================================
        Element maxFieldElement = headDoc.createElement("MaxFieldDuring");
        // The Index attribute counts only processed records, in request order and starting from 0.
        maxFieldElement.setAttribute("Index", String.valueOf(maxFieldDuringIndex));
        maxFieldElement.setAttribute("During", String.valueOf(maxFieldDuring));
        headerElement.appendChild(maxFieldElement);

        Element maxConditionElement = headDoc.createElement("MaxConditionDuring");
        maxConditionElement.setAttribute("Index", String.valueOf(maxConditionDuringIndex));
        maxConditionElement.setAttribute("During", String.valueOf(maxConditionDuring));
        headerElement.appendChild(maxConditionElement);

        Element avg = headDoc.createElement("AvgDuring");
        // Request-building time divided by the processed record count, with integer division. For
        // example, 250 ms over 4 records gives 62. Zero records write 0 instead of dividing by
        // zero.
        avg.setTextContent(String.valueOf((index == 0 ? 0 : (reqCompletedTime - s1)/index)));
        headerElement.appendChild(avg);

    }

    @Override
    public void initialize(String serviceName, Element definition, IServiceContext context) {

        // The definition and context are kept for the later call to execute.
        _definition = definition;
        _context = context;

    }
}
