package ischool.dsa.dbhelper3.validator;

import org.w3c.dom.Element;

/**
 * 空白驗證器
 * 
 * 若有未定義 Validator 應視為不執行驗證，故使用本類別。
 * 
 */
public class NonValidator implements IValidator
{
	public NonValidator()
	{
	}

	public void valid(String input)
	{
		//不執行動作，無驗證資料正確性
	}

	public void initialize(Element validElement)
	{

	}
}
