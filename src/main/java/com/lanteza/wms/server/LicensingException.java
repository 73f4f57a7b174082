package com.lanteza.wms.server;

/**
 * Thrown when a licensed feature is used without a valid server license.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
