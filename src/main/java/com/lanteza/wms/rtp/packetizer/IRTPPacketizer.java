package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Turns a stream's AMF packets into RTP packets for a track and keeps the packet and octet counts
 * the sender report carries.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket metaData, AMFPacket codecConfig);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaData, AMFPacket codecConfig, int param1, int param2);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
	public long getPacketCount();
	public long getRTCPOctetCount();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getNextSequence();
}
