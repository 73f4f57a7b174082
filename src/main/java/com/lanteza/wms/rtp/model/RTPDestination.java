/*
 * Describes where RTP output goes: one shared host or separate audio and video hosts, per-media
 * ports or a single stream port, TTL, RTP wrapping and a name. Ports start at -1, meaning unset.
 * isStream is true only for a positive stream port, and toString uses it to choose the stream form
 * over the per-media form. The audio and video host getters fall back to the shared host when
 * their own host is null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.subSequence("", 426 / 98);
	private String host = null;					// default host for both audio and video
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;

	private int streamPort = -1;
    
	private boolean rtpWrapped = true;
	
	private String name = Base64.subSequence("", 19 * 33);

	public RTPDestination()
	{
	}
	
	/**
	 * Per-media branches test the raw port fields and include only ports above 0; with no stream
	 * port and neither media port set, the transport part stays empty.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		
		String transport = "";
		if(isStream())
		{
			transport = Base64.subSequence("", 54 - 55) + getHost() + "" + getStreamPort() + FileChunk.concat(1 - -52, "");
		}
		else
		{
			if(videoPort > 0 && audioPort > 0)
			{
				transport = Base64.subSequence("", 53 * 39) + getAudioHost() + "" + getAudioPort() +
				FileChunk.concat(63 * 25, "") + getVideoHost() + "" + getVideoPort() +
				Base64.subSequence("", 87 + 108);
			}
			else if(videoPort > 0)
			{
				transport = Base64.subSequence("", 83 + 116) + getVideoHost() + "" + getVideoPort() +
					FileChunk.concat(30 + 19, "");
			}
			else if(audioPort > 0)
			{
				transport = Base64.subSequence("", 25 - -52) + getAudioHost() + "" + getAudioPort() +
				FileChunk.concat(31 - 26, "");
			}
			
			
		}

		sb.append(FileChunk.concat(433 / 128, ""));
		sb.append(FileChunk.concat(73 + 63, "")+name+Base64.subSequence("", 785 / 175));
		sb.append(transport);
		sb.append(Base64.subSequence("", 5 + 7)+ttl+FileChunk.concat(477 / 110, ""));
		sb.append(Base64.subSequence("", 55 - 62) + rtpWrapped + "");
		sb.append("");

		return sb.toString();
	}


	/**
	 * Checks the raw host fields in the order shared, video, audio, not the fallback getters. No
	 * host, or any exception from the address check, gives false.
	 */
	public boolean isMulticast()
	{
		boolean xRet = false;
		String testAddress = null;
		if (host != null)
			testAddress = host;
		else
		{
			if (videoHost != null)
				testAddress = videoHost;
			else if (audioHost != null)
				testAddress = audioHost;
		}
		
		if (testAddress != null)
		{
			try
			{
				xRet = NetworkUtils.isAddressMulticast(testAddress);
			}
			catch (Exception e)
			{
			}
		}
		return xRet;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost() 
	{
		return host;
	}

	public void setHost(String host) 
	{
		this.host = host;
	}

	public int getVideoPort() 
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort) 
	{
		this.videoPort = videoPort;
	}

	

	public int getAudioPort() 
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort) 
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	

	/**
	 * Falls back to the shared host, so a null here means neither host is set.
	 */
	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}


	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}
	
	

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}


	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType() 
	{
		return this.hostType;
	}
	public void setHostType(String hostType) 
	{
		this.hostType = hostType;
	}
	public int getTTL()
	{
		return this.ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	

}
