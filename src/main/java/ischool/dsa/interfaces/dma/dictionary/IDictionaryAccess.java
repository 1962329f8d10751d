package ischool.dsa.interfaces.dma.dictionary;

import java.util.Set;

/**
 * Dictionary 是用來取代 Session 功能的一種 API，型態上為一個可新增、刪除、查詢 的 KV 資料庫。
 */
public interface IDictionaryAccess {
	/**
	 * 設定指定 key 的值為 value。
	 */
	public void set(String key, String value);
	
	/**
	 * 取得指定 key 的值。
	 */
	public String get(String key);
	
	/**
	 * 取得 Dictionary 中所有的 Key 值。
	 */
	public Set<String> keySet();
	
	/**
	 * 移除指定的 key。
	 */
	public void remove(String... keys);
}
