package ischool.dsa.dbhelper3.validator;

import org.w3c.dom.Element;

/**
 * For a value without quote: it becomes part of the SQL, so it may only be a number or a single word
 * (no space or symbol).
 * 
 */
public class BaseValidator implements IValidator
{

	public void valid(String inputValue) throws Exception
	{
		this.valid(inputValue, true);
	}

	public void valid(String inputValue, boolean hasQuote) throws Exception
	{
		if (inputValue == null || hasQuote || inputValue.matches("-?[\\w.]*")) return;
		throw new Exception("此欄輸入值只能是數字或單一字詞，不可含有空白或符號");
	}

	public void initialize(Element validElement)
	{
	}
}
