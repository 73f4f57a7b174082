package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (SR followed by an SDES CNAME chunk, RFC 3550) for a packetized track every few seconds.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDINTERVAL = 5000;
	public static final long NTPOFFSET = 2208988800L;	// seconds from 1900 to 1970

	private long lastSendTime = -1;
	private byte[] cname = null;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		String name = rtpSession == null ? null : rtpSession.getSessionId();
		cname = (name == null ? "rtp" : name).getBytes();
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		// Nothing goes out before the first RTP packet; the first report goes out at once, later
		// ones at most every SENDINTERVAL ms.
		if (packetizer.getPacketCount() <= 0 || (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL))
			return 0;
		lastSendTime = now;

		// The SDES item length is one byte, so the CNAME is cut to 255 bytes.
		int cnameLen = Math.min(cname.length, 255);
		// Header, SSRC, item type and length, CNAME and an end byte, rounded up to 4: an 8 byte
		// CNAME gives 19, so 20.
		int sdesLen = ((4 + 4 + 2 + cnameLen + 1) + 3) & ~3;
		byte[] data = new byte[28 + sdesLen];

		data[0] = (byte)0x80;
		data[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;
		// Length in 32 bit words minus one: the 28 byte report is 7 words, so 6.
		BufferUtils.intToByteArray(6, data, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), data, 4, 4);
		BufferUtils.longToByteArray(now / 1000 + NTPOFFSET, data, 8, 4);
		// Milliseconds to a 32 bit binary fraction: 500 ms gives 2^31.
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, data, 12, 4);
		int timescale = rtpTrack.getTimescale();
		// Timecode in ms to RTP ticks: at 90000 a second, 2000 ms gives 180000; 1000 stands in
		// when timescale is unset.
		BufferUtils.longToByteArray(Math.round(timecode * (timescale > 0 ? timescale : 1000) / 1000.0), data, 16, 4);
		BufferUtils.longToByteArray(packetizer.getPacketCount(), data, 20, 4);
		BufferUtils.longToByteArray(packetizer.getRTCPOctetCount(), data, 24, 4);

		data[28] = (byte)0x81;
		data[29] = (byte)RTCPHandler.RTCPPACKETTYPE_SDES;
		BufferUtils.intToByteArray((sdesLen / 4) - 1, data, 30, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), data, 32, 4);
		// Item type 1 is CNAME; the zero bytes after it end the item list and pad the chunk.
		data[36] = 1;
		data[37] = (byte)cnameLen;
		System.arraycopy(cname, 0, data, 38, cnameLen);

		return rtpTrack.sendRCTPMessage(outputStream, data, 0, data.length);
	}
}
