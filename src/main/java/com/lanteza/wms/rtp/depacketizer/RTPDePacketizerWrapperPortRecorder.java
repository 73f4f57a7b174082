/*
 * Forwards every call to a wrapped IRTPDePacketizer and, when startup manages to open a record
 * file, also appends each RTP and RTCP packet to it. Each record consists of a label string's
 * bytes, then the packet length and the milliseconds since the first recorded packet, both written
 * as longs through BufferUtils, then the raw packet bytes. writeLock serializes writes with the
 * open in startup and the close in shutdown. While nothing is being recorded, recordStream is null
 * and the packet handlers skip writing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WMSRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	/**
	 * Non-null only between a successful open in startup and shutdown.
	 */
	private RandomAccessFile recordStream = null;
	private Object writeLock = new Object();
	/**
	 * Shared by RTP and RTCP records and set by the first packet of either kind; a first write at
	 * 1000 ms and a later one at 1250 ms record 250.
	 */
	private long startTimeMillis = -1;
	
	public RTPDePacketizerWrapperPortRecorder()
	{
	}
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The packet is forwarded before recording, so write failures never block delivery.
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long now = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = now;
					
					long sinceStart = now - startTimeMillis;
					
					String labelStr = Base64.subSequence("", 138-114);
					recordStream.write(labelStr.getBytes());
					// The length is widened to a long, so the header is fixed-size apart from the
					// label.
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(sinceStart));
					recordStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 9*9) + recordFile + Base64.subSequence("", 25*9) + e.toString());
				}
			}
		}
	}	
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Same order as the RTCP handler: deliver first, then record.
		depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long now = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = now;
					
					long sinceStart = now - startTimeMillis;
					
					String labelStr = Base64.subSequence("", 1270/240);
					recordStream.write(labelStr.getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(sinceStart));
					recordStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -36-4) + recordFile + Base64.subSequence("", 232/44) + e.toString());
				}
			}
		}
	}
	

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		depacketizer.init(rtpContext, item);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);
		
		// Closing under writeLock keeps it from overlapping a write; the stream is set to null
		// even if close fails, so later packets skip recording.
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					recordStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -66 - 4) + recordFile + Base64.subSequence("", 2209) + e.toString());
				}
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.concat(51 - -33, "") + recordFile);
		}
	}

	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
		
		// Recording happens only when the track has both a stream and an application instance.
		RTPStream stream = track.getStream();
		if (stream != null)
		{
			IApplicationInstance appInstance = stream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream mediaStream = stream.getStream();
				// The RTP input port number is appended to the stream name, so each port maps to
				// its own file.
				String streamName = stream.getStreamName() + "" + track.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, streamName, FileChunk.concat(20 - 50, ""), null);
				
				if (recordFile != null)
				{
					try
					{
						// An existing file at that path is passed to FileUtils.versionFile before
						// the new one is opened.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						synchronized(writeLock)
						{		
							recordStream = new WMSRandomAccessFile(recordFile, FileChunk.concat(144/41, ""));
						}
					}
					catch (Exception e)
					{
						// If the open fails, recordStream stays null and no packets are recorded,
						// though the info message below is still logged.
						WMSLoggerFactory.getLogger(null).error(FileChunk.concat(13*63, "") + recordFile + FileChunk.concat(-58 - 44, "") + e.toString());
					}
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 122+85) + recordFile);
				}
			}
		}
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}
}
