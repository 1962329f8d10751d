/*
 * Finds the validator named for a field and runs it on a value. An empty name uses BaseValidator
 * directly. Any other name is looked up as a Validator element, first in the service's local
 * "Validators" resource and then in "GlobalValidators". The element's FullClassName chooses the
 * class, and the element is passed to initialize before valid runs.
 */
package ischool.dsa.dbhelper3.validator;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.server.Server;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

/**
 * IValidator 產生及執行類別。
 * 
 */
public class ValidatorProvider
{

	/**
	 * 產生 IValidator 及執行驗證動作
	 * 
	 * @param context
	 *            目前所在執行環境情境
	 * @param validatorName
	 *            欄位所設定的 Valid
	 * @param value
	 *            欲進行驗證的欄位
	 * @throws Exception
	 *             當指定的 Validator 不存在或驗證資料失敗，則丟出錯訊
	 */
	public static void valid(DBHelperContext context, String validatorName, String value) throws Exception
	{
		if (validatorName.isEmpty())
		{
			// The one-argument valid passes hasQuote as true, so BaseValidator returns without
			// checking the value.
			new BaseValidator().valid(value);
		}
		else
		{
			Element targetElement = null;
			// 從本地 Resources 尋找 Validator
			Element validatorElement = null;
			if (context.getServiceContext().getResources().contains("Validators"))
			{
				targetElement = context.getServiceContext().getResources()
						.get("Validators");
				validatorElement = XmlUtil.selectElementByAttribute(targetElement, "Validator", "Name", validatorName);
			}
			// 從全域 Resources 尋找 Validator
			if (validatorElement == null)
			{
				// This also runs when the local resource exists but has no match, so a local entry
				// hides a global one with the same name.
				targetElement = context.getServiceContext().getResources()
						.get("GlobalValidators");
				if (targetElement != null)
				{
					validatorElement = XmlUtil.selectElementByAttribute(targetElement, "Validator", "Name", validatorName);
				}
			}
			if (validatorElement == null)
			{
				throw new DSAServiceException(
						"ValidatorProvider",
						"",
						"找不到指定的 Validator : " + validatorName);
			}
			String className = validatorElement.getAttribute("FullClassName");

			// 建立 IValidator
			IValidator validator = createInstance(className);
			// initialize gets the whole Validator element, so an implementation can read its
			// settings before valid runs.
			validator.initialize(validatorElement);

			// 執行資料正確性驗證
			validator.valid(value);
		}
	}

	public static IValidator createInstance(String className)
	{
		IValidator validator = null;
		// A missing FullClassName attribute gives an empty string from DOM getAttribute, which
		// selects NonValidator.
		if (className.equalsIgnoreCase("BaseValidator"))
		{
			// 若 FullClassName被設定為 'BaseValidator'(Case-insensitive)
			// 則自動設定為 DSA 提供的 IValidator 實作類別 'BaseValidator'。
			validator = new BaseValidator();

		}
		else if (className.isEmpty())
		{
			// 若 FullClassName 為空字串，則自動設定為 'NonValidator'。
			validator = new NonValidator();

		}
		else
		{
			validator = newInstance(className);
		}
		return validator;
	}

	private static IValidator newInstance(String path)
	{
		Object obj;
		String errorMessage = "";
		try
		{
			// errorMessage is set before each step, so the catch reports whether loading the class
			// or the cast failed.
			errorMessage = "指定路徑" + path
					+ "』無法建立Class";
			obj = Server.classForName(path).newInstance();

			errorMessage = "物件轉型失敗，" + path
					+ "無法轉型為 IValidator 類別";
			return (IValidator) obj;
		}
		catch (Exception e)
		{
			throw new DSAServiceException(
					"ValidatorProvider.newInstance",
					"",
					errorMessage);
		}
	}
}
