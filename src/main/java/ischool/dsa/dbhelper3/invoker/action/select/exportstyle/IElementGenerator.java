package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.utility.DSResponse;

/**
 * 根據 Export Style 輸出一個 IElement 物件，可作為一個把資料轉成DSA的物件
 *
 */
public interface IElementGenerator {
	void generate(DSResponse response);
}
