/*
 * Provides shared state and helpers for RTP depacketizers: padding and header-extension skipping,
 * one-time codec id publishing, per-source address and SSRC checks, and a missing-RTCP warning
 * timer. init stores the context and item and reads the warning interval from the properties, so
 * setProperties must run first for a configured value to take effect. Subclasses call checkRTPSSRC
 * or checkRTCPSSRC on each incoming packet and drop the packet when false is returned. Both checks
 * read their settings from the track's stream on their first call and share one remembered SSRC.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * Holds -1 until a packet has been checked; the first packet seen by either the RTP or the
	 * RTCP check fixes the reference SSRC for both.
	 */
	private long lastSSRC = -1;
	/**
	 * Guards the RTP address warning, the RTP SSRC warning and the RTCP address warning together,
	 * so at most one of those three is logged per instance.
	 */
	private boolean ssrcWarned = false;
	private boolean rtcpSsrcWarned = false;
	protected boolean debugLog = false;
	
	/**
	 * True until the first RTP packet is checked; at that point the stream's SSRC and address
	 * flags and the sender's host address are captured once.
	 */
	private boolean rtpCheckPending = true;
	private boolean rtpCheckSSRC = true;
	private String rtpRemoteAddress = null;

	private boolean rtcpCheckPending = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpRemoteAddress = null;
	
	/**
	 * Interval in milliseconds between missing-RTCP warnings; zero or a negative value turns the
	 * warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Reads the P bit (0x20 of the first header byte) and, if it is set, subtracts the count
	 * stored in the last byte, clamping at 0. For example, len 172 with a last byte of 4 gives
	 * 168. Only the returned length changes; the buffer is untouched.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int len)
	{
		int dlen = len;
		
		boolean padding = len > 0 && (((data[offset+0] & 0xff) >> 5) & 0x01) == 1;
		
		if (len >0 && padding)
		{
			dlen -= data[offset+len-1]&0xff; // skip the padding bytes
			if (dlen < 0)
			{
				dlen = 0;
			}
		}
	
		return dlen;		
	}
	
	/**
	 * Only the first call publishes a codec id; later calls are ignored even when they pass a
	 * different codec.
	 */
	protected void setVideoCodecId(RTPTrack track, int codec)       
	{
		if (setVideoCodecId == false)
		{
			track.setPublishVideoCodecId(codec);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack track, int codec)       
	{
		if (setAudioCodecId == false)
		{
			track.setPublishAudioCodecId(codec);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Merges into the existing properties instead of replacing them, so incoming keys overwrite
	 * matching ones and other keys remain.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = item;
		// The current value (6000 unless changed) is the default when the property is absent.
		rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.concat(55 * 19, ""), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only starts the timer. Each later call logs when more than the interval has
	 * passed since the timer last reset, and then resets it. With 6000 ms and calls at 0, 7000 and
	 * 12000 ms, only the call at 7000 warns, and the next warning can come after 13000.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else
		{
			if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.concat(494 / 91, ""));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	public boolean checkRTPSSRC(SocketAddress remoteSocketAddress,RTPTrack rtpTrack,byte[] buf, int offset, int len)
	{
		if (rtpCheckPending)
		{
			rtpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				// If the address check is on but this first address is missing or not an
				// InetSocketAddress, no reference address is stored, and the address is never
				// checked afterwards.
				if (remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
					rtpRemoteAddress = ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress();
			}
			rtpCheckPending = false;
		}

		boolean rtpIpOk = true;
		// Compares host address strings only, so a change of port from the same host still passes.
		if (rtpRemoteAddress != null && remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
		{
			if (!((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress().equals(rtpRemoteAddress))
			{
				rtpIpOk = false;
			}
			
			if (!rtpIpOk && !ssrcWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.concat(712 / 222, "") + ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress() + "" + rtpRemoteAddress);
				ssrcWarned = true;
			}
		}
		
		boolean rtpSsrcOk = true;
		if (rtpCheckSSRC)
		{
			rtpSsrcOk = false;
			// The RTP SSRC sits in header bytes 8 to 11.
			long ssrc = BufferUtils.byteArrayToLong(buf, offset+8, 4);
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				rtpSsrcOk = true;
			}
			else if (ssrc == lastSSRC)
			{
				rtpSsrcOk = true;
			}
			
			if (!rtpSsrcOk && !ssrcWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.concat(-20 - -52, "") + Long.toHexString(lastSSRC) + "" + Long.toHexString(ssrc));
				ssrcWarned = true;
			}
			
		}
		
		// The packet is accepted only when both the address check and the SSRC check pass; a
		// disabled check counts as passed.
		return rtpIpOk && rtpSsrcOk;
	}
	
	/**
	 * Mirrors checkRTPSSRC with its own latched flags and reference address, but compares against
	 * the same lastSSRC, so RTP and RTCP from different SSRCs are rejected on whichever path
	 * arrives second.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteSocketAddress,RTPTrack rtpTrack,byte[] buf, int offset, int len)
	{
		if (rtcpCheckPending)
		{
			rtcpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
					rtcpRemoteAddress = ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress();
			}
			rtcpCheckPending = false;
		}
	
		boolean rtcpIpOk = true;
		if (rtcpRemoteAddress != null && remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
		{
			if (!((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress().equals(rtcpRemoteAddress))
			{
				rtcpIpOk = false;
			}
			
			if (!rtcpIpOk && !ssrcWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.concat(-53 - 40, "") + ((InetSocketAddress)remoteSocketAddress).getAddress().getHostAddress() + "" + rtpRemoteAddress);
				ssrcWarned = true;
			}
		}
		
		boolean rtcpSsrcOk = true;
		if (rtcpCheckSSRC)
		{
			rtcpSsrcOk = false;
			// In an RTCP packet the sender SSRC follows the 4-byte common header.
			long ssrc = BufferUtils.byteArrayToLong(buf, offset+4, 4);
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				rtcpSsrcOk = true;
			}
			else if (ssrc == lastSSRC)
			{
				rtcpSsrcOk = true;
			}
			
			if (!rtcpSsrcOk && !rtcpSsrcWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence("", 1184 / 205) + Long.toHexString(lastSSRC) + "" + Long.toHexString(ssrc));
				rtcpSsrcWarned = true;
			}
			
		}
		
		return rtcpIpOk && rtcpSsrcOk;
	}
	
	/**
	 * Returns early when the stream has no application instance. Otherwise it loads the class
	 * named by a property, creates it with its no-argument constructor, gives it the timecode
	 * provider and registers it with the handler. Load, cast and construction failures are logged,
	 * not thrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() == null)
			return;
		
		String rtcpEventHandlerName = properties.getPropertyStr(FileChunk.concat(947 / 229, ""));	
		if (rtcpEventHandlerName != null)
		{
			try
			{
				Class<?> eventClass = Class.forName(rtcpEventHandlerName);
				if (eventClass != null)
				{
					IRTCPEventNotify notify = (IRTCPEventNotify)eventClass.newInstance();
					if (notify != null)
					{
						notify.setTimecodeProvider(timecodeProvider);
						rtcpHandler.addEventListener(notify);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.subSequence("", 46 + 53) + rtcpEventHandlerName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.concat(821 / 131, "") + rtcpEventHandlerName);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.concat(122 / 40, "") + e.toString());
			}
		}
			
	}
	
	/**
	 * When the X bit (0x10 of the first byte) is set, the extension's 16-bit length in 32-bit
	 * words sits 2 bytes past its start, and 1 is added for the 4-byte extension header itself.
	 * For headerLen 12 and a length field of 2, pos becomes 12 + 3*4 = 24. A result at or beyond
	 * length falls back to headerLen.
	 */
	public int skipRTPExtensions(byte[] buffer, int offset, int length, int headerLen)
	{
		// check if the X-bit is set
		int pos = headerLen;
		boolean xbit = (((buffer[offset+0] & 0xff) >> 4) & 0x01) == 1;
		if (xbit)
		{
			// skip the extension header
			pos = pos + (((((buffer[offset+pos+2] & 0xff) << 8) + (buffer[offset+pos+3] & 0xff) + 1) << 2));
			if (pos >= length)	// check bounds
				pos = headerLen;
		}
		
		return pos;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
		
}
