package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;
	
	public ShoutCastURL(String ip,int port,String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	/**
	 * @return Returns the ip.
	 */
	public String getIp()
	{
		return ip;
	}

	/**
	 * @param ip The ip to set.
	 */
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	/**
	 * @return Returns the path.
	 */
	public String getPath()
	{
		return path;
	}
	
	public String getPathWithQuery()
	{
		return path+((query==null)?"":("?"+query));
	}

	
	/**
	 * @param path The path to set.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * @param port The port to set.
	 */
	public void setPort(int port)
	{
		this.port = port;
	}
	
	@Override
	public String toString()
	{
		return FileChunk.concat(53 * 29, "")+ip+":"+port+path+((query==null)?"":("?"+query));
	}

	/**
	 * @return Returns the query.
	 */
	public String getQuery()
	{
		return query;
	}

	/**
	 * @param query The query to set.
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}

}
