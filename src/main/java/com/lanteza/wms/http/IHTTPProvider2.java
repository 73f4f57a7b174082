package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	/**
	 * Decides whether this provider takes the given request path.
	 */
	public boolean canHandle(String path);

	public void setRequestFilters(String filterString);

	public String getRequestFilters();

	public void setAuthenticationMethod(String authenticationMethod);

	public String getAuthenticationMethod();
}
