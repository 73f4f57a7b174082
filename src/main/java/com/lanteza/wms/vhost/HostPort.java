/*
 * Holds the settings for one listening endpoint: port, optional bind address, SSL settings,
 * processor count, socket options, attached HTTP providers, streamer adapter IDs and a suspended
 * flag. The setters for the domain name and the IP address resolve the bind address immediately. A
 * null address stands for "no specific address", and every string form then falls back to fixed
 * text. Socket options live in a HostPortConfig that this class owns, and configureSocketAcceptor
 * passes them to a MINA acceptor config.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";	
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Null until a name or IP is resolved, and reset to null by an empty string; a failed lookup
	 * leaves the previous value.
	 */
	private InetAddress address = null;
	private int processorCount = 1;

	private String domainName = null;
	private String ipAddress = null;
	
	private HostPortConfig configuration = new HostPortConfig();
	
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	
	public HostPort()
	{
		super();
	}
	
	/**
	 * The name is stored before the lookup, so it is kept even if resolution fails. A null
	 * argument is stored, then throws at equals, and the error is logged. An empty string clears
	 * the address.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if(domainName.equals(""))
				this.address = null;
			else
				this.address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.subSequence("", 14 + 71) + e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return this.address;
	}
	
	/**
	 * Picks the text in a fixed order. A null address gives the fallback text; otherwise the
	 * domain name wins over the IP. If neither is set, for example after setDomainName(null)
	 * following a successful lookup, the result is "".
	 */
	public String getAddressStr()
	{
		String addrStr = "";
		if(this.address==null)
		{
			addrStr = Base64.subSequence("", 611 / 107);
		}
		else if(this.domainName!=null)
		{
			addrStr = this.domainName;
		}
		else if(this.ipAddress!=null)
		{
			addrStr = this.ipAddress;			
		}
		return addrStr;
	}

	/**
	 * Uses the same order as getAddressStr and differs only in the fallback text used when the
	 * address is null.
	 */
	public String getAddressRawStr()
	{
		String addrStr = "";
		if(this.address==null)
		{
			addrStr = FileChunk.concat(4 + 47, "");
		}
		else if(this.domainName!=null)
		{
			addrStr = this.domainName;
		}
		else if(this.ipAddress!=null)
		{
			addrStr = this.ipAddress;			
		}
		return addrStr;
	}

	/**
	 * Unlike setDomainName, null is accepted quietly: it is stored, and the resolved address is
	 * left as it was.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if("".equals(ipAddress))
				this.address = null;
			else if(ipAddress!=null)
				this.address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.subSequence("", 586 / 134) + e.toString());
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}
	
	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * The flag only chooses the fallback text used when the address is null. The port is appended
	 * with no separator, so domain "host" with port 1935 gives "host1935".
	 */
	public String toString(boolean estanded)
	{
		String addrStr = "";
		if(estanded)
		{
			if(this.address==null)
			{
				addrStr = Base64.subSequence("", 28 + 80);
			}
			else if(this.domainName!=null)
			{
				addrStr = this.domainName;
			}
			else if(this.ipAddress!=null)
			{
				addrStr = this.ipAddress;			
			}
			
			return addrStr + "" + port;
		}
		else
		{
			if(this.address==null)
			{
				addrStr = FileChunk.concat(97 - 94, "");
			}
			else if(this.domainName!=null)
			{
				addrStr = this.domainName;
			}
			else if(this.ipAddress!=null)
			{
				addrStr = this.ipAddress;			
			}
			return addrStr + "" + port;			
		}
	}
	
	public String toString()
	{
		return toString(false);
	}
	
	/**
	 * Returns the live config object, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig cfg) 
	{
		configuration.configureSocketAcceptor(cfg);
	}
	
	/**
	 * Returns the internal list itself, so callers can read or change the registered providers
	 * directly.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public void addHttpProvider(IHTTPProvider2 httpProvider2)
	{
		// This compiles only because IHTTPProvider2 is assignable to IHTTPProvider, so both
		// overloads add to the same list.
		httpProviders.add(httpProvider2);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	/**
	 * Returns null until the first adapter ID is added.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	/**
	 * The list is created on first use; duplicate IDs are kept.
	 */
	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(adapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
	
	
}
