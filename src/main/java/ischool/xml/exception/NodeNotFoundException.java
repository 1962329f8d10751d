package ischool.xml.exception;

public class NodeNotFoundException extends RuntimeException {
	private static final long serialVersionUID = -204409766253978390L;
	private String _message;
	public NodeNotFoundException(String message)
	{
		_message = message;
	}
	@Override
	public String getMessage()
	{
		return this._message;
	}
}
