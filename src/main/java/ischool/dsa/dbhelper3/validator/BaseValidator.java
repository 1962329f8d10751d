package ischool.dsa.dbhelper3.validator;

import org.w3c.dom.Element;

/**
 * For string check whether contains space.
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
		if (inputValue == null || hasQuote || inputValue.indexOf(" ") <= -1) return;
		throw new Exception("此欄輸入值中不可含有空白");
	}

	public void initialize(Element validElement)
	{
	}
}
