package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(DvrRecordableStreamStore store, String interceptorClass)
	{
		try
		{
			// Needs a public no-argument constructor; Class.newInstance passes on even checked
			// exceptions from it, which the catch below logs.
			Object ob = Class.forName(interceptorClass).newInstance();
			if (ob instanceof IDvrChunkInterceptorDelegate)
			{
				IDvrChunkInterceptorDelegate interceptor = (IDvrChunkInterceptorDelegate)ob;
				interceptor.init(store);
				return interceptor;
			}
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + interceptorClass + " does not implement IDvrChunkInterceptorDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + e.toString());
		}
		// Null on any failure, so callers must handle a missing interceptor.
		return null;
	}
}
