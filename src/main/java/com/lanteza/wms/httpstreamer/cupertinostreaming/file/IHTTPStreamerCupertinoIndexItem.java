package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * Read view of an index chunk; only the encryption info can be set through it.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public long getStartTimecode();

	public long getStopTimecode();

	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
