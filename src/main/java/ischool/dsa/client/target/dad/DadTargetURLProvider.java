/*
 * The DSNS lookup runs once, inside the constructor, so building this provider makes a network
 * call and can throw. After that the stored URL is reused.
 */
package ischool.dsa.client.target.dad;

import ischool.dsa.client.accesspoint.AccessPoint;
import ischool.dsa.client.target.ITargetURLProvider;
import ischool.dsa.utility.dad.DADName;

/**
 * 以 DAD 名稱 ("application[:contract]") 取得網址：application 經 DSNS 找出 doorway URL，
 * 有指定 contract 時再接上 "/contract"。
 */
public class DadTargetURLProvider implements ITargetURLProvider {

	private String _targetURL;
	private String _original;

	public DadTargetURLProvider(String dadName) {
		_original = dadName;

		DADName dad = new DADName(dadName);
		String url = AccessPoint.getDoorwayURL(dad.getApplicationName());

		if (!dad.getContractName().equals("*")) {
			if (!url.endsWith("/"))
				url += "/";
			url += dad.getContractName();
		}
		_targetURL = url;
	}

	public String getTargetURL() {
		return _targetURL;
	}

	public String getOriginal() {
		return _original;
	}
}
