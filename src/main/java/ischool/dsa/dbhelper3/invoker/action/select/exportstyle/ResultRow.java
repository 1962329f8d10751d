package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 表格內部一列資料的表示法
 *
 */
public class ResultRow implements Iterable<String> {
	
	public Iterator<String> iterator(){
		return _cells.iterator();
	}
	
	private List<String> _cells = new ArrayList<String>();
	
	public ResultRow(List<String> row){
		for(String value : row){
		   _cells.add(value);
		}
	}
	
	public String get(int columnIndex){
		return _cells.get(columnIndex);		
	}
	
	public void set(int columnIndex ,String value){ 
		_cells.set(columnIndex, value);
	}

}
