package com.lanteza.wms.application;

/**
 * Callbacks for an application's instances being created and destroyed.
 */
public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance instance);
	public void onApplicationInstanceDestroy(IApplicationInstance instance);

}
