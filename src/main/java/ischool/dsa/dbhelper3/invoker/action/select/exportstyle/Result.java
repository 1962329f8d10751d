package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.field.Field;

import java.util.ArrayList;
import java.util.List;

/**
 *  代表一個從資料庫所查詢出來的一個類資料表物件
 *
 */
public class Result {
	private ResultRowCollection _rows;
	private List<Field> _columns;

	public Result(){
		_rows = new ResultRowCollection();
	    _columns = new ArrayList<Field>();
	}
	
	public ResultRowCollection getResultRows(){
		return _rows;
	}
	
	public ResultRow getRow(int rowIndex){
		return _rows.get(rowIndex);
	}
	
	public int addColumn(Field column){
		_columns.add(column);
		return _columns.size()-1;
	}
	
	public int addRow(){
		List<String> values = new ArrayList<String>();
		for(int i=0; i< _columns.size() ; i++){			
			values.add("");
		}
		
		return addRow(values);
	}
	
	public int addRow(List<String> values){
		ResultRow row = new ResultRow(values);
		_rows.add(row);
		return _rows.size() -1;
	}
	
	public void addValue(int rowIndex ,Field field ,String value) throws Exception {
		if(_rows.size() <= rowIndex)
		    DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this, "RowIndex out of bound.");
		ResultRow row = _rows.get(rowIndex);
		int columnIndex = getColumnIndex(field);
		if(columnIndex == -1)
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this, "Column not found : " + field.getAlias());
		row.set(columnIndex, value);
	}
	
	public void addValue(int rowIndex ,int columnIndex ,String value) {
		if(_rows.size() <= rowIndex)
		    DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this, "RowIndex out of bound.");
		ResultRow row = _rows.get(rowIndex);

		if(_columns.size() <= columnIndex)
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this, "ColumnIndex out of bound.");

		row.set(columnIndex, value);
	}
	
	
	/**
	 * 依據Row Index、 Column Index ，取出一個對應的儲存格內容
	 * 
	 * @param rowIndex
	 * @param columnIndex
	 * @return
	 */
	public String getValue(int rowIndex ,int columnIndex) {
		ResultRow row = this.getRow(rowIndex);
		return row.get(columnIndex);
	}
	
	/**
	 * 依據Row Index、 Column ，取出一個對應的儲存格內容
	 * 
	 * @param rowIndex
	 * @param column
	 * @return
	 * @throws Exception 
	 */
	public String getValue(int rowIndex ,Field column) throws Exception {
		int columnIndex = getColumnIndex(column);
		if(columnIndex == -1){
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this,"Column not exist : " + column.getAlias());
		}
		return getValue(rowIndex, columnIndex);
	}
	
	public String getValue(int rowIndex, String fieldName) throws Exception {
		int columnIndex = getColumnIndex(fieldName);
		if(columnIndex == -1){
			DBHelperError.EXPORT_STYLE_GENERATION_ERROR.throwException(this,"Column not exist : " + fieldName);
		}
		return getValue(rowIndex, columnIndex);
	}
	
	/**
	 * 找出該欄位在結果中代表的欄數
	 * @param column
	 * @return
	 */
	public int getColumnIndex(Field column){
		for(int i=0 ; i<_columns.size();i++){
	      if(column.equals(_columns.get(i)))
	           return i;
		}
		return -1;
	}
	
	/**
	 * 找出該欄位在結果中代表的欄數
	 * @param fieldName
	 * @return
	 */
	public int getColumnIndex(String fieldName){
		for(int i=0 ; i<_columns.size();i++){
		      if(fieldName.equals(_columns.get(i).getAlias()))
		           return i;
			}
		return -1;
	}
	
	public Field getColumnField(String fieldName){
		for(int i=0 ; i<_columns.size();i++){
		      if(fieldName.equals(_columns.get(i).getAlias()))
		           return _columns.get(i);
			}
		return null;
	}
	
	public List<Field> getColumns(){
		return _columns ;
	}
	
}
