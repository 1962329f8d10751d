/*
 * Copies a JDBC ResultSet into a Result. Each column label is first matched, ignoring case, to the
 * alias of a Field in fieldList, and that field is registered as a Result column. ResultSet column
 * i maps to Result column i - 1. Each row is then read by alias, converted through the field's
 * output converter and stored at that index. A column with no matching alias, or any SQLException,
 * is raised as an export-style generation error.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.field.Field;
import ischool.dsa.dbhelper3.rule.field.FieldList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * 將資料庫所回傳的 resultSet 轉成自訂的 Result 物件
 *
 */
public class ResultParser {

	/**
	 * 建構從資料庫所回傳格式的物件
	 * 
	 * @param rs
	 * @param fieldList
	 * @param context
	 * @return
	 */
	public static Result parse(ResultSet rs,FieldList fieldList ,DBHelperContext context) {
		Result result = new Result();
		
		//將所有 SQL 回應的欄位，對應上 DBHelper 內的 Field 描述物件
		HashMap<Field,Integer> fieldIndexes = new HashMap<Field,Integer>();
		try{
		  for(int i =1 ; i <= rs.getMetaData().getColumnCount() ; i++){
		    //取得欄位名稱
		    String columnName = rs.getMetaData().getColumnName(i);
		    
		    //找出相對應的 Alias
		    Field field = null;
		    // The first alias match wins, so aliases differing only in case resolve to whichever
		    // comes first in fieldList.
		    for(Field f : fieldList){
		    	String alias = f.getAlias();
		    	  if(alias.equalsIgnoreCase(columnName)){
		    		  field = f;
		    		  break;
		    	  }
		    }
		    if(field == null){
		    	StringBuffer msb = new StringBuffer();
		    	msb.append("查不到對應Field描述(出現靈異現象,這裡理論上不應該出現，或許是因為Alias描述的大小寫與資料欄位名稱有所出入所致!\n");
		    	msb.append("Resource中所描述的Alias如下:");
		    	for(Field f : fieldList){
		    		msb.append(f.getAlias() + "、");
		    	}
		    	msb.append("。\n");
		    	msb.append("資料庫所回傳的欄位名稱如下:"  + columnName);
		        DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException("ResultParser error : " + msb.toString());
		    }
		    
		    //將以上建構好的描述丟入 Result 的 metadata
		    result.addColumn(field);
		    // The zero-based index lines up with the order of the addColumn calls, since both
		    // happen once per column in the same loop.
		    fieldIndexes.put(field,i - 1);//注意 Field 必須實作 HashCode
		    //載入 Converter ，效能考量得在這裡先處理
		    field.getOutputConveter();
		    
		  }
		  context.getServiceContext().log("Result 物件欄位比對完成");
		   //開始塞資料
		   while(rs.next()){
			 // addRow returns the new row's index, and values for every mapped field are then
			 // placed into that row.
			 int rowIndex = result.addRow();
			   
			 // HashMap iteration order is unspecified, but each value goes to its stored column
			 // index, so row contents do not depend on that order.
			 for(Field field : fieldIndexes.keySet()){
			   int columnIndex = fieldIndexes.get(field);
			   String value = rs.getString(field.getAlias());
			   //將資料庫取出的值置換為有意義的值
			   value = context.convert(field.getOutputConveter(), value);
			   
			   //將資料轉換為合適的 Pairs 儲存
			   result.addValue(rowIndex, columnIndex, value);			  
			 }
		   }
		   context.getServiceContext().log("資料塞入 Result 物件完成");
		   return result;
		 }catch (SQLException ex) {
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException("ResultParser occured a SQLException.",ex);
		 }
		// Reached only when the SQLException branch returns without throwing.
		return result;
	}
}
