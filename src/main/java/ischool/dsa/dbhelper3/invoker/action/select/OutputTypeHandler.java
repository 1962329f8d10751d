package ischool.dsa.dbhelper3.invoker.action.select;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.Result;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.ResultRow;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * 輔助執行 Select Invoker 的類別.
 */
public class OutputTypeHandler 
{
	/**
	 * 填入單筆紀錄的內容.
	 */
	public static void setRow(DSResponse rsp,Element recElement,ResultRow row,Result resultData) throws Exception
	{
		for ( Field field: resultData.getColumns())
		{					
			int index = resultData.getColumnIndex(field);
			String value = row.get(index);
			String dataName = field.getAlias();											
			
			setFieldValue(rsp,dataName,field, value, recElement);
		}
	}
	
	/**
	 * 依據設定,將欄位填入物件或屬性之中.
	 */
	public static void setFieldValue(
			DSResponse rsp,String dataName,
			Field field,
			String value,
			Element recElement) throws Exception
	{		 
		
		if(field.getOutputType().equalsIgnoreCase("cdata"))	// 輸出型態為 cdata
		{
			XmlUtil.addCDATASection(recElement, dataName,value);
		}
		else if(field.getOutputType().equalsIgnoreCase("attribute"))// 輸出型態為 attribute
		{
			recElement.setAttribute(dataName, value);
		}
		else if(field.getOutputType().equalsIgnoreCase("xml"))	// 輸出型態為 xml
		{
			boolean hasContent = true;
			if(value == null || value.isEmpty())
				hasContent = false;																									
			
			try
			{
				Element dataElement = XmlUtil.addElement(recElement, dataName);
				if(hasContent)
				{
					Element e = XmlHelper.parseXml("<Root>"+value+"</Root>");
					for( Element subElement:  XmlUtil.selectElements(e))
						XmlUtil.appendElement(dataElement, subElement);
				}
			}
			catch(Exception e)
			{
				throw DBHelperError.SELECT_OUTPUT_ERROR.newException("Column convert to xml format failure : "+dataName,e);
			}
		}
		else if(field.getOutputType().equalsIgnoreCase("XmlIgnoreRoot"))	// 輸出型態為 xml,略過值的根節點
		{
			boolean hasContent = true;
			if(value == null || value.isEmpty())
				hasContent = false;	
														
			Element e  = XmlUtil.addElement(recElement, dataName);
			
			try
			{
				if(hasContent)
				{
					Element valueElement = XmlHelper.parseXml(value);
					
					for(Element childElement:XmlUtil.selectElements(valueElement))
						XmlUtil.appendElement(e, childElement);					
				}
			}
			catch(Exception ex)
			{
				throw DBHelperError.SELECT_OUTPUT_ERROR.newException("Column convert to xml format failure : "+dataName ,ex);
			}
		}
		else if(field.getOutputType().equalsIgnoreCase("XmlIgnoreField"))	// 輸出型態為 xml,略過欄位節點
		{		
			if(value !=null && !value.isEmpty())
			{
				try
				{
					Element e = XmlHelper.parseXml(value);		
					XmlUtil.appendElement(recElement, e);
				}
				catch(Exception e)
				{
					throw DBHelperError.SELECT_OUTPUT_ERROR.newException("Column convert to xml format failure : "+dataName,e);
				}			
			}						
		}
		else if(field.getOutputType().equalsIgnoreCase("XmlIgnoreAll"))	// 輸出型態為 xml,略過欄位節點與值的根節點
		{
				
				if(value !=null && !value.isEmpty())
				{
					try
					{
						Element e = XmlHelper.parseXml(value);								
						for(Element childElement:XmlUtil.selectElements(e))
							XmlUtil.appendElement(recElement, childElement);
					}
					catch(Exception e)
					{
						throw DBHelperError.SELECT_OUTPUT_ERROR.newException("Column convert to xml format failure : "+dataName ,e);			
					}
				}
			
		}
		else if(field.getOutputType().equalsIgnoreCase("parameter"))
		{
			rsp.setParameter(field.getAlias(), value);
		}else // 印出來的 xml,預設此為文字型態.
		{							
			XmlUtil.addElement(recElement, dataName,value);
		}
	}
	
}
