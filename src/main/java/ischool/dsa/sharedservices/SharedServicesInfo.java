package ischool.dsa.sharedservices;

public class SharedServicesInfo {

	/**
	 * 共用應用程式的名稱。
	 */
	public static final String SHARED_APPLICATION_NAME = "shared";

}
