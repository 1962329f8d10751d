package ischool.dsa.internal;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidErrorHandler implements ErrorHandler
{
	private SAXParseException _exp;

	/**
	 * Constructor.
	 */
	public ValidErrorHandler()
	{
		_exp = null;
	}

	/**
	 * Method receives notification of a recoverable error. Save the first recoverable error.
	 */
	public void error(SAXParseException exception) throws SAXException
	{
		if (_exp == null)
			_exp = exception;
	}

	/**
	 * Method receives notification of a nonrecoverable error. Save the first nonrecoverable error.
	 */
	public void fatalError(SAXParseException exception) throws SAXException
	{
		if (_exp == null)
			_exp = exception;
	}

	/**
	 * Method receives notification of a warning. Save the first warning.
	 */
	public void warning(SAXParseException exception) throws SAXException
	{
		if (_exp == null)
			_exp = exception;
	}

	/**
	 * Returns the SAXParseException object created if any validation exception occurs.
	 */
	public SAXParseException getException()
	{
		return _exp;
	}
}
