package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	private static IAuthenticate newInstance(IVHost vhost, String method)
	{
		// A null or empty method, or "none", means no authentication. null is returned without
		// logging.
		if (vhost == null || method == null || method.length() == 0 || method.equalsIgnoreCase("none"))
			return null;
		AuthenticationItem authItem = vhost.getAuthenticationList().get(method);
		if (authItem == null)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory.createInstance: authentication method not found: " + method);
			return null;
		}
		try
		{
			// A new instance is made on every call through the configured class's no-argument
			// constructor. On failure the error is logged and null returned.
			return (IAuthenticate)Class.forName(authItem.getClassName()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance[" + method + "]: " + e.toString());
		}
		return null;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate authenticate = newInstance(vhost, method);
		if (authenticate != null)
			authenticate.init(vhost, vhost.getAuthenticationList().get(method));
		return authenticate;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		// appInstance must not be null. A null vhost from it gives null.
		IAuthenticate authenticate = newInstance(appInstance.getVHost(), method);
		if (authenticate != null)
			authenticate.init(appInstance, appInstance.getVHost().getAuthenticationList().get(method));
		return authenticate;
	}
}
