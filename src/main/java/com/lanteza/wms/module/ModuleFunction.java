package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// a module's method that handles a call or an event, with the module instance it is called on
public class ModuleFunction
{
	public Class moduleClass;
	public Method method;
	public String methodName;
	/**
	 * The instance used by the varargs invoke.
	 */
	public Object handler;

	public ModuleFunction(Class moduleClass, Method method, String methodName, Object handler)
	{
		this.moduleClass = moduleClass;
		this.method = method;
		this.methodName = methodName;
		this.handler = handler;
	}

	// calls the method on another instance of the module (a component instance)
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object instance)
	{
		// The method must take exactly client, function and params, in that order.
		invokeOn(instance, new Object[] {client, function, params});
	}

	/**
	 * args must match the method's parameters. A mismatch is caught and logged, not thrown.
	 */
	public void invoke(Object... args)
	{
		invokeOn(handler, args);
	}

	private void invokeOn(Object instance, Object args[])
	{
		// Nothing reaches the caller. An exception thrown by the method is logged by its cause
		// with a stack trace, and other failures are logged without one.
		try
		{
			method.invoke(instance, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("ModuleFunction.invoke[" + moduleClass.getName() + "." + methodName + "]: " + cause.toString());
			cause.printStackTrace();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("ModuleFunction.invoke[" + moduleClass.getName() + "." + methodName + "]: " + e.toString());
		}
	}
}
