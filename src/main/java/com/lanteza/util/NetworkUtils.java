package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		// getByName may do a DNS lookup for a host name. A failed lookup is logged and counts as
		// not multicast.
		try
		{
			return InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetworkUtils.class).error("NetworkUtils.isAddressMulticast[" + address + "]: " + e.toString());
		}
		return false;
	}
}
