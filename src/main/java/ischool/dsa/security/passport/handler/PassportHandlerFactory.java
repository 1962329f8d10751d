package ischool.dsa.security.passport.handler;

public class PassportHandlerFactory {
	public static IPassportHandler createInstance(String version)
	{
		if(PassportHandler20.VERSION.equalsIgnoreCase(version))
		{
			return new PassportHandler20();
		}
		else
			return new PassportHandler();
		
	}
}
