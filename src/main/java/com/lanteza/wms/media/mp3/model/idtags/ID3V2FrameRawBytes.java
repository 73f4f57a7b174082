/*
 * Keeps the whole body as an uninterpreted byte array: deserializeBody copies it in, serializeBody
 * writes it back, and getBodySize reports its length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int start)
	{
		int n = 0;
		try
		{
			if (this.data != null)
			{
				// A null array writes nothing and returns 0, matching getBodySize.
				System.arraycopy(this.data, 0, data, start + n, this.data.length);
				n += this.data.length;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(1 + 108, "") + e.toString());
		}
		return n;
	}

	@Override
	public void deserializeBody(byte[] data, int start, int end)
	{
		// An empty range leaves data unchanged, so a new frame keeps null and reports a body size
		// of 0.
		if (start < end)
		{
			int clen = end - start;
			this.data = new byte[clen];
			System.arraycopy(data, start, this.data, 0, clen);
		}
		return;
	}

	@Override
	public int getBodySize()
	{
		return (this.data == null ? 0 : this.data.length);
	}
}
