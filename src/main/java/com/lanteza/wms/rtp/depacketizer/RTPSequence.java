package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private long value = -1;
	private int lastSequence = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (len < 4)
			return;
		int sequence = ((buf[offset+2] & 0xff) << 8) + (buf[offset+3] & 0xff);
		if (lastSequence == -1)
			value = sequence;
		else
		{
			// Wrap-aware step: 65535 to 0 counts +1 and 0 to 65535 counts -1, so value runs past
			// 16 bits.
			int delta = (sequence - lastSequence) & 0xffff;
			if (delta >= 0x8000)
				delta -= 0x10000;
			value += delta;
		}
		lastSequence = sequence;
	}

	public long longValue()
	{
		return value;
	}
}
