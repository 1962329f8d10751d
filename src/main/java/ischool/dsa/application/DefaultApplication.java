package ischool.dsa.application;

import ischool.dsa.application.servermanager.ServerManagerApplication;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;

import java.util.Hashtable;

/**
 * 每一個 Server 都必須實作的 Default Application.
 * 
 * 如果 Application 名稱為 manager 就一定會回傳此 Application. 這個應用程式會在 Contract 底下加
 * 上 InfoContract.
 */
public class DefaultApplication {

	private static Hashtable<String, IApplication> _apps = null;

	/**
	 * 取得 App instance.
	 */
	public static synchronized IApplication findApplication(String appname) {

		if (_apps == null) {
			try {
				_apps = new Hashtable<String, IApplication>();
				_apps.put("manager", new ServerManagerApplication());
			} catch (Exception e) {
				_apps = null;
				throw new DSAServerException(DSStatus.InvalidConfigFile(), e);
			}
		}
		return _apps.get(appname.toLowerCase());
	}
}
