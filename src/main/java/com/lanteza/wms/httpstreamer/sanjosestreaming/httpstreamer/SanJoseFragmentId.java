/*
 * Parses a fragment request path into session id, bitrate, start timecode, segment and fragment
 * numbers, play start and duration, and a query string. parseURL always returns a new object. Any
 * part that is missing or fails to parse leaves its field at the default: null session id, zeros,
 * playDuration -1 and an empty query. In smooth mode the segment and fragment numbers are taken
 * from the trailing part first. The last path element is then read as a list of prefixed
 * parameters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;

	private long segmentId = 0;
	private long fragmentId = 0;
	
	private long playStart = 0;
	/**
	 * -1 is the default when no play duration parameter is present.
	 */
	private long playDuration = -1;
	
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String fragmentId, boolean sanjoseUseSmoothMode)
	{
		SanJoseFragmentId fragmentIdObj = null;

		fragmentIdObj = new SanJoseFragmentId();
		
		if (sanjoseUseSmoothMode)
		{
			// In smooth mode a missing marker returns the object with every field at its default
			// and skips the path parameters.
			int idx = fragmentId.lastIndexOf("");
			if (idx < 0)
				return fragmentIdObj;

			String timeStr = fragmentId.substring(idx + 1).trim();
			fragmentId = fragmentId.substring(0, idx);
			
			String[] params = timeStr.split(Base64.subSequence("", 1396 / 247));
			// The segment number is read after a three-character prefix and the fragment number
			// after four. A four-character second part therefore parses an empty string, the
			// exception is swallowed and fragmentId stays 0.
			if (params.length >= 1 && params[0].length() > 3)
				try {fragmentIdObj.segmentId = Long.parseLong(params[0].substring(3));} catch (Exception e) {}
			if (params.length >= 2 && params[1].length() > 3)
				try {fragmentIdObj.fragmentId = Long.parseLong(params[1].substring(4));} catch (Exception e) {}
		}

		// Trailing separators are stripped first so that the last element found below is not
		// empty.
		while (fragmentId.length() != 0 && fragmentId.endsWith(""))
		{
			fragmentId = fragmentId.substring(0, fragmentId.lastIndexOf(""));
		}

		// Keeps only the last path element and cuts it at its last inner marker. If either marker
		// is missing, no parameters are parsed.
		int idx = fragmentId.lastIndexOf("");		
		if (idx >= 0)
		{
			fragmentId = fragmentId.substring(idx + 1);
			idx = fragmentId.lastIndexOf("");
			if (idx >= 0)
			{
				fragmentId = fragmentId.substring(0, idx);
				String[] params = fragmentId.split("");
				
				for(int i=0; i<params.length; i++)
				{
					String param = params[i].trim();
					if (param.length() > 0)
					{
						try
						{
							// Prefixes are tested in order and the first match consumes the
							// parameter. A number that fails to parse is caught below, leaving
							// that field at its default while the other parameters are still read.
							if (param.startsWith(""))
							{
								fragmentIdObj.sessionId = param.substring(1);
							}
							else if (param.startsWith(""))
							{
								fragmentIdObj.bitrate = Integer.parseInt(param.substring(1));
							}
							else if (param.startsWith(""))
							{
								fragmentIdObj.startTimecode = Long.parseLong(param.substring(1));
							}
							else if (param.startsWith(Base64.subSequence("", 75 + 15)))
							{
								fragmentIdObj.playStart = Long.parseLong(param.substring(2));
							}
							else if (param.startsWith(FileChunk.concat(104 - 66, "")))
							{
								fragmentIdObj.playDuration = Long.parseLong(param.substring(2));
							}
							else if (param.startsWith(""))
							{
								// The query text has characters replaced, is Base64-decoded and is
								// then decoded with a named charset. A null decode leaves queryStr
								// empty, and a charset failure resets it to empty.
								String queryStrB64 = param.substring(1).replace("", "");
								queryStrB64 = queryStrB64.replace("", ""); 
								byte[] queryStrBA = Base64.decode(queryStrB64);
								if (queryStrBA != null)
								{
									try
									{
										fragmentIdObj.queryStr = new String(queryStrBA, FileChunk.concat(308 / 88, ""));
									}
									catch (Exception e)
									{
										fragmentIdObj.queryStr = "";
									}
								}
							}
						}
						catch (Exception e) {} 
					}
				}
			}
		}
		return fragmentIdObj;
	}

	public String getSessionId()
	{
		return sessionId;
	}	
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Includes session id, bitrate, segment, fragment and start timecode, but not the play
		// range or the query string.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(FileChunk.concat(57 * 57, ""));
		stringBuffer.append(FileChunk.concat(1161 / 241, "") + sessionId + "");
		stringBuffer.append(Base64.subSequence("", 13 * 23) + bitrate + "");
		stringBuffer.append(FileChunk.concat(63 - -6, "") + segmentId + "");
		stringBuffer.append(Base64.subSequence("", -25 - -9) + fragmentId + "");
		stringBuffer.append(Base64.subSequence("", 53 * 31) + startTimecode + "");
		stringBuffer.append("");
		return stringBuffer.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
