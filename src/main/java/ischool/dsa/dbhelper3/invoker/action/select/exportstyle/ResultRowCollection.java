package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 表示 Result 物件中的一列資料清單
 *
 */
public class ResultRowCollection implements Iterable<ResultRow> {

	public Iterator<ResultRow> iterator(){
		return _rows.iterator();
	}
	
	private List<ResultRow> _rows = new ArrayList<ResultRow>();
	
	/**
	 * 新增一列
	 * @param row
	 */
	public void add(ResultRow row){
		_rows.add(row);
	}
	
	/**
	 * 取回指定 Row Index 的那一列
	 * @param rowIndex
	 * @return
	 */
	public ResultRow get(int rowIndex){
		return _rows.get(rowIndex);
	}
	
	/**
	 * 將現有的清單複製一份新的
	 */
	public ResultRowCollection clone(){
		ResultRowCollection collection = new ResultRowCollection();
		for(ResultRow row : _rows){
			collection.add(row);
		}
		return collection;
	}
	
	/**
	 * 依據指定的 ColumnIndex ，回傳第一個項目的Value，清單為空時回傳 null
	 * 就 Group By 的使用情境來說，其他項目的Value與第一個項目相同
	 * @param columnIndex
	 * @return
	 */
	public String getGroupValue(int columnIndex){
		if(_rows.size() > 0){
			return _rows.get(0).get(columnIndex);
		}
		return null;
	}
	
	/**
	 * 回傳列集合中的項目數
	 * @return
	 */
	public int size(){
		return _rows.size();
	}
	
	
	/**
	 * 將現有的列清單中，指定欄位值連續相同的列 Grouping 成一些小的列清單，回傳的是 Copy 版本
	 * @param columnIndexes
	 * @return
	 */
	public List<ResultRowCollection> group(List<Integer> columnIndexes){
		
		HashMap<Integer,String> currentValue = new HashMap<Integer,String>();
		ArrayList<ResultRowCollection> array = new ArrayList<ResultRowCollection>();
		ResultRowCollection currentCollection = null;
		
		for (int i = 0; i < _rows.size(); i++) {
			ResultRow row = _rows.get(i);

			if (currentValue.size() == 0) {
				for (int index : columnIndexes) {
					String value = row.get(index);
					currentValue.put(index, value);
					currentCollection = new ResultRowCollection();
				}
			}
			
			boolean same = true;
			for (int x : columnIndexes) {
				String value = row.get(x);
				String cValue =  currentValue.get(x);
				
				if(cValue == null && value != null){
					same = false;
					break;
				}
				
				if(cValue != null && value == null){
					same = false;
					break;
				}
				
				if(cValue == null && value == null){
					//繼續比對
				}else if(!cValue.equals(value)){
					same = false;
					break;
				}
				
			}

			if (!same) {
				array.add(currentCollection.clone());
				currentValue.clear();
				for (int c : columnIndexes) {
					String value = row.get(c);
					currentValue.put(c, value);
					currentCollection = new ResultRowCollection();
					currentCollection.add(row);
				}
				currentCollection = new ResultRowCollection();
				currentCollection.add(row);
			} else {
				currentCollection.add(row);
			}

			if (i == _rows.size() - 1) {
				array.add(currentCollection.clone());
			}
		}
		return array;
	}
}
