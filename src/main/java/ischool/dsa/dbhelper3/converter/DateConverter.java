/*
 * Reformats date-time strings by parsing with an input pattern and formatting with an output
 * pattern. The one-argument constructor fixes the input pattern to yyyy-MM-dd HH:mm:ss and takes
 * the output pattern. The no-argument constructor leaves both unset until initialize reads
 * InputFormat and OutputFormat, defaulting each one when it is empty.
 */
package ischool.dsa.dbhelper3.converter;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.utility.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * 日期型別的轉換器，預設的輸出格式為 yyyy/MM/dd HH:mm:ss，程式內部使用『yyyy-MM-dd HH:mm:ss』格式做為輸入值
 */
public class DateConverter implements IConverter {

	public final static String DEFAULT_FORMATER = "yyyy/MM/dd HH:mm:ss";
	public final static String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
	public final static String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	public final static String DEFAULT_INPUT_FORMATER = "yyyy-MM-dd HH:mm:ss";

	private SimpleDateFormat _outputFormater;
	private SimpleDateFormat _inputFormater;

	public DateConverter() {
	}

	public DateConverter(String formatstring) {
		_outputFormater = new SimpleDateFormat(formatstring);
		_inputFormater = new SimpleDateFormat(DEFAULT_INPUT_FORMATER);
	}

	@Override
	public String convert(String value) {
		// Null and empty values both give an empty string instead of a parse error. Under the date
		// pattern, an input in yyyy-MM-dd HH:mm:ss form comes out as yyyy/MM/dd with the time
		// dropped.
		if (value == null)
			return "";
		
		if (value.isEmpty())
			return "";

		try {
			Date d = _inputFormater.parse(value);
			return _outputFormater.format(d);
		} catch (Exception ex) {
			throw DBHelperError.CONVERTER_EXECUTION_ERROR.newException(this, "The value must be datetime format : " + value, ex);
		}
	}

	/*
	 * <Converter Name="date" Type="DateFormater" FullClassName="">
	 */
	@Override
	public void initialize(Element element) {
		String inputFormatString = XmlUtil.getElementText(element, "InputFormat");
		String outputFormatString = XmlUtil.getElementText(element, "OutputFormat");

		if (inputFormatString.isEmpty())
			inputFormatString = DEFAULT_INPUT_FORMATER;

		if (outputFormatString.isEmpty())
			outputFormatString = DEFAULT_FORMATER;

		_inputFormater = new SimpleDateFormat(inputFormatString);
		_outputFormater = new SimpleDateFormat(outputFormatString);
	}
}
