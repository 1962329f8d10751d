package ischool.dsa.dbhelper3.validator;

import org.w3c.dom.Element;

/**
 * 驗證 QueryHelper資料正確性，目前撰寫 String Class 資料正確性為預設實作类別。
 * 
 */
public interface IValidator
{

	/**
	 * 初始化 IValidator
	 * 
	 * @param validElement
	 */
	void initialize(Element validElement);

	/**
	 * 執行驗證資料正確性。 驗證成功則無資料回傳，若驗證失敗則在此丟出錯誤訊息。
	 * 
	 * @param inputValue
	 *            欲進行驗證的欄位
	 * @throws Exception
	 */
	void valid(String inputValue) throws Exception;
}
