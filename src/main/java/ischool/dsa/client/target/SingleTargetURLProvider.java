/*
 * Returns the URL exactly as given, both as the target and as the original, with no lookup or
 * change.
 */
package ischool.dsa.client.target;

/**
 * 直接使用指定的網址。
 */
public class SingleTargetURLProvider implements ITargetURLProvider {

	private String _url;

	public SingleTargetURLProvider(String url) {
		_url = url;
	}

	public String getTargetURL() {
		return _url;
	}

	public String getOriginal() {
		return _url;
	}
}
