package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String delegateClass)
	{
		try
		{
			Object ob = Class.forName(delegateClass).newInstance();
			if (ob instanceof IDvrChunkUtcDelegate)
			{
				IDvrChunkUtcDelegate delegate = (IDvrChunkUtcDelegate)ob;
				// init runs before returning, so callers never get an uninitialized delegate.
				delegate.init(store);
				return delegate;
			}
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + delegateClass + " does not implement IDvrChunkUtcDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}
		// Null on any failure; the cause is only logged.
		return null;
	}
}
