package ischool.dsa.scripting;

public class JSRawContent {

	private String _raw_content;
	public JSRawContent(String rawContent)
	{
		_raw_content = rawContent;
	}
	public String getContent()
	{
		return _raw_content;
	}
}
