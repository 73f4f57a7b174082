/*
 * Queues commands for a live stream (media packets, metadata, timecode resets, close and shutdown)
 * and runs them on a thread pool, handing each one to every named transcoder attached to the
 * stream. Each public entry point appends a PacketHolder under lock and submits this runner only
 * when the scheduled flag is false, so a new submission is not made while one is pending. run
 * removes entries in arrival order, up to maxCycleCount per run. It keeps codec state per
 * transcoder name in TranscoderInfo, resets a transcoder when the codec changes, and inserts a
 * cached codec config packet before AAC or H.264 frames that need one. Work is forwarded only to
 * transcoders whose license holder is valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preprocesses packets for a live stream and sends them to its corresponding LiveStreamTranscoder implementations. 
 */
public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * AMF packet is passed to the corresponding ILiveStreamTranscoders
	 */
	public static final int COMMAND_PACKET = 1;
	/**
	 * The corresponding ILiveStreamTranscoders are reset
	 */
	public static final int COMMAND_RESETSTREAM = 2;
	/**
	 * Close the corresponding ILiveStreamTranscoders
	 */
	public static final int COMMAND_CLOSE = 3;
	/**
	 * FLV Metadata is passed to the corresponding ILiveStreamTranscoder
	 */
	public static final int COMMAND_ONMETADATA = 4;
	/**
	 * Shutdown the corresponding ILiveStreamTranscoders and release their licenses
	 */
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Codec and config state per transcoder name. Entries are created lazily in run and are read
	 * and written only by run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO of pending commands, guarded by lock. Producers append at the end and run removes from
	 * index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment this runner is submitted until run has finished draining. Guarded by
	 * lock so that producers do not submit a second run.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * run removes at most this many entries before it hands the thread back and resubmits itself
	 * through scheduleIfPending.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys. run resolves each name through stream.getLiveStreamTranscoder,
	 * not through the stored map.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	/**
	 * One queued command. packet is null for reset, close and shutdown, and timecode and flag are
	 * used only for metadata.
	 */
	class PacketHolder
	{
		AMFPacket packet=null;
		long timecode=0;
		boolean flag=false;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}

		/**
		 * The metadata form carries the last sent audio timecode and the video-start flag, which
		 * run passes unchanged to handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet,long timecode,boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.command = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * Creates an instance of the LiveStreamTranscoderRunner
	 * @param stream The corresponding IMediaStream for this LiveStreamTranscoderRunner.
	 * @param threadPool The ThreadPool used to run this LiveStreamTranscoderRunner.
	 */
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Sets the ILiveStreamTranscoders served by this LiveStreamTranscoderRunner
	 * @param liveStreamTranscoders liveStreamTranscoders by name
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		// A null map fails at keySet before transcoderNames is changed, but the field has already
		// been replaced.
		this.liveStreamTranscoders = liveStreamTranscoders;
		
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	/**
	 * Queues a reset, which run turns into resetTranscoder for every attached transcoder. That
	 * clears its codec state and calls resetStream when its license is valid.
	 */
	public void resetTimecodes()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}

			// The submission happens while lock is still held, so the scheduled flag and the
			// actual submission cannot disagree.
			if (schedule)
				threadPool.execute(this);
		}		
	}
	
	/**
	 * Queues metadata together with the audio timecode and video-start flag. These are delivered
	 * in order with packets queued before and after it.
	 */
	public void handleOnMetadata(AMFPacket metaDataPacket,long lastSendAudioTC,boolean videoStart)
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(metaDataPacket,lastSendAudioTC,videoStart));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}

			if (schedule)
				threadPool.execute(this);
		}		
	}
	
	/**
	 * Called once per incoming packet. All work beyond the enqueue happens later on the pool
	 * thread.
	 */
	public void handlePacket(AMFPacket amfPacket)
	{
		boolean schedule = false;

		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(amfPacket));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		
			if (schedule)
				threadPool.execute(this);		
		}
	}
	
	/**
	 * Close the corresponding LiveStreamTranscoders
	 */
	public void close()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}

			if (schedule)
				threadPool.execute(this);			
		}
	}

	/**
	 * Shutdown the LiveStreamTranscoderRunner and related LiveStreamTranscoders
	 */
	public void shutdown()
	{
		// Queues shutdown behind any pending packets, so those are delivered before the
		// transcoders are shut down.
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);			
			}
		}
	}
	
	/**
	 * Resubmits only when entries remain and no run is pending. run calls this while it already
	 * holds lock, which is allowed because the monitor is reentrant.
	 */
	private final void scheduleIfPending()
	{
		synchronized(lock)
		{
			if (!scheduled && packetQueue.size()>0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Gets the maximum number of queued commands processed per run.
	 * @return the maximum number of queued commands processed per run.
	 * @see #setMaxCycleCount(int)
	 */
	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	/**
	 * Sets the maximum number of queued commands processed per run.
	 * @param maxCycleCount the maximum number of queued commands this LiveStreamTranscoderRunner processes per run.
	 * The default value is 20.
	 * @see #getMaxCycleCount()
	 */
	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * A codec value of -1 means no nonempty packet of that type has been seen since the last
	 * reset. The two config flags stay true until a packet of that type passes the config check.
	 */
	class TranscoderInfo
	{
		boolean audioConfigNeeded = true;
		boolean videoConfigNeeded = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigNeeded = true;
			videoConfigNeeded = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	
	/**
	 * Drains the queue on a pool thread; the scheduled flag keeps a second run from being
	 * submitted while this one is pending.
	 */
	public void run()
	{
		int cycleNumber = 0;
		boolean doBreak = false;
		ILiveStreamTranscoder liveStreamPacketizer = null;
		PacketHolder pack = null;
		IMediaStream manager = stream;
		
		manager.getName();
		manager.getStreams();
		
		// If processing throws, the error is logged and the drain loop starts again. The entry
		// that threw has already been removed and is not retried. cycleNumber is not reset, so the
		// per-run cap still counts entries processed before the exception.
		while (true)
		{
			try
			{
				do
				{
					pack = null;
					liveStreamPacketizer = null;
					
					synchronized(lock)
					{
						// With maxCycleCount 20, iterations 1 to 20 may remove an entry and
						// iteration 21 stops the loop, so at most 20 entries are handled per run.
						cycleNumber++;
						if (cycleNumber > maxCycleCount)
						{
							doBreak = true;
						}
						else if(packetQueue.size()>0)
						{
							pack = packetQueue.remove(0);
						}
						else
						{
							doBreak = true;
						}
					}
					
					// continue jumps to the while test, and doBreak is always true when pack is
					// null, so this ends the loop.
					if (pack == null)
					{
						continue;
					}
					
					for(String name : transcoderNames)
					{
						// Names that the stream no longer resolves are skipped, and their
						// TranscoderInfo is left unchanged.
						liveStreamPacketizer = manager.getLiveStreamTranscoder(name);
						if (liveStreamPacketizer == null)
							continue;
						
						TranscoderInfo info = transcoderInfos.get(name);
						if (info == null)
						{
							info = new TranscoderInfo();
							transcoderInfos.put(name, info);
						}
		
						if (pack.command == COMMAND_PACKET)
						{
							boolean resetTranscoder = false;
							int type = pack.packet.getType();
							
							// 8: audio packet
							if (type == IVHost.CONTENTTYPE_AUDIO)
							{
								// Empty packets never set or compare the codec. For example, if
								// the first audio packet has codec 10 and a later one has codec 2,
								// the transcoder is reset, and the next nonempty audio packet
								// records a codec again.
								if(pack.packet.getSize() > 0)
								{
									int lastCodec = FLVUtils.getAudioCodec(pack.packet);
									
									if (info.audioCodec < 0)
										info.audioCodec = lastCodec;					
									else if (info.audioCodec != lastCodec)
										resetTranscoder = true; 		
								}
							}
							// 9: video packet
							else if (type == IVHost.CONTENTTYPE_VIDEO)
							{
								if(pack.packet.getSize() > 0)
								{
									int lastCodec = FLVUtils.getVideoCodec(pack.packet);
									if (info.videoCodec < 0)
										info.videoCodec = lastCodec;					
									else if (info.videoCodec != lastCodec)
										resetTranscoder = true; 					
								}
							}
							
							if (resetTranscoder)
							{
								resetTranscoder(liveStreamPacketizer, info);
							}
							
							AMFPacket codecConfigPacket = null;
							// Only the flag matching this packet's type is checked. The flag is
							// cleared first and then restored when the packet is empty or no
							// cached config exists, so the check is repeated on the next packet.
							// For other codecs, or for a packet that is itself a config packet,
							// the flag stays cleared and nothing is inserted.
							if (info.audioConfigNeeded || info.videoConfigNeeded)
							{
								if (info.audioConfigNeeded && type == IVHost.CONTENTTYPE_AUDIO)
								{
									info.audioConfigNeeded = false;
									
									if (pack.packet.getSize() <= 0)
									{
										info.audioConfigNeeded = true;
									}
									// 10: AAC
									else if (FLVUtils.getAudioCodec(pack.packet) == 10 && !FLVUtils.isAudioCodecConfig(pack.packet))
									{
										// The cached config is looked up by this packet's absolute
										// timecode.
										codecConfigPacket = manager.getAudioCodecConfigPacket(pack.packet.getAbsTimecode());
										if (codecConfigPacket == null)
											info.audioConfigNeeded = true;
									}
								}
								else if (info.videoConfigNeeded && type == IVHost.CONTENTTYPE_VIDEO)
								{
									info.videoConfigNeeded = false;
		
									if (pack.packet.getSize() <= 0)
									{
										info.videoConfigNeeded = true;
									}
									else	
									{
										// 7: H.264
										if (FLVUtils.getVideoCodec(pack.packet) == 7 && !FLVUtils.isVideoCodecConfig(pack.packet))
										{
											codecConfigPacket = manager.getVideoCodecConfigPacket(pack.packet.getAbsTimecode());		
											if (codecConfigPacket == null)
												info.videoConfigNeeded = true;
										}
									}
								}
							}
							
							LicenseHolder lic = liveStreamPacketizer.getLicenseHolder();
		
							if (codecConfigPacket != null)
							{
								// A new packet gets this frame's timecode, so the cached config
								// packet's own timecode is not modified.
								AMFPacket newCodecConfigPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
								newCodecConfigPacket.setAbsTimecode(pack.packet.getAbsTimecode());
								newCodecConfigPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
		
								// The config packet is sent before the frame it belongs to.
								if (lic!=null && lic.isValid()){
									liveStreamPacketizer.handlePacket(manager,newCodecConfigPacket);
								}
							}
		
							// Without a valid license the packet is not delivered to this
							// transcoder, but its codec state has still been updated above.
							if (lic!=null && lic.isValid()){
								liveStreamPacketizer.handlePacket(manager,pack.packet);
							}
							
						}
						else if (pack.command == COMMAND_ONMETADATA)
						{
							LicenseHolder lic = liveStreamPacketizer.getLicenseHolder();
							if (lic!=null && lic.isValid()){
								liveStreamPacketizer.handleOnMetadata(manager,pack.packet,pack.timecode,pack.flag);
							}
						}
						else if (pack.command == COMMAND_RESETSTREAM)
						{
							resetTranscoder(liveStreamPacketizer, info);
						}
						else if (pack.command == COMMAND_CLOSE)
						{
							// The state is reset regardless of license. A failure is logged per
							// transcoder, so the remaining names still receive close.
							try
							{
								info.reset();
								LicenseHolder lic = liveStreamPacketizer.getLicenseHolder();
								if (lic!=null && lic.isValid()){
									liveStreamPacketizer.close(manager);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.concat(123 - 121, "") + e.toString());
							}
						}
						else if (pack.command == COMMAND_SHUTDOWN)
						{
							// After a successful shutdown, the application instance is told that
							// this transcoder has been destroyed.
							try
							{
								info.reset();
								LicenseHolder lic = liveStreamPacketizer.getLicenseHolder();
								if (lic!=null && lic.isValid()){
									liveStreamPacketizer.shutdown(manager);
									manager.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamPacketizer, manager);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.subSequence("", 97 - 77) + e.toString());
							}
		
							// release the connection license held by this transcoder and verify the key
							LicenseHolder lic = liveStreamPacketizer.getLicenseHolder();
							// Releases the license held by this transcoder from the application's
							// license counter of class 1. The call is synchronized on the server's
							// counter of the same class. Afterwards a value computed separately is
							// compared byte by byte; on a mismatch the process exits with status
							// 1. Any exception here is swallowed, so shutdown continues.
							if (lic!=null)
							{
								try
								{
									IApplicationInstance applicationInstance = manager.getStreams().getAppInstance();								
									int licenseCounterClass = 1;
									BigInteger ta = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 76 - 52));
									BigInteger ts = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 414 / 126));
									byte[] ta1 = ta.toByteArray();
									byte[] ts2 = ts.toByteArray();
									byte [] key = null;
									
									key = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
									for (int i = 0; i < key.length; i++)
									{
										key[i] ^= ta1[(i + 11) % ta1.length];
									}
	
									synchronized(Server.getInstance().getLicenseCounter(licenseCounterClass))
									{
										((ApplicationInstance) applicationInstance).getLicenseCounter(licenseCounterClass).disconnect(lic, key);
									}
	
									byte[] originalLC = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, originalLC, 0, ModuleConnect.lc.length);
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										byte lccc1 = originalLC[i];									
										byte lccc2 = originalLC[i] ^= ta1[(i+11) % ta1.length];									
										byte lccc3 = originalLC[i] ^= ts2[(i+8) % ts2.length];
										
										if (key[i] != originalLC[i])
										{
											WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 773 / 163) + i + Base64.subSequence("", 29 * 31) + key[i] + FileChunk.concat(28 + 107, "") + originalLC[i] + Base64.subSequence("", -33 - -27) + lccc1 + "" + lccc2 + "" + lccc3 + "" + Base64.subSequence("", 4 + 12) + ta1.length + "" + ts2.length + Base64.subSequence("", -29 - -14) + key.length + "" + ModuleConnect.lc.length + "" + originalLC.length + "");
	
											System.exit(1);
										}
									}
								}
								catch (Exception e)
								{
								}
							}
		
							// unregister the transcoder from the server and verify the key
							try
							{
		
								// Unregisters the transcoder from the server, then compares a
								// separately computed byte array and exits the process on a
								// mismatch. Exceptions are swallowed.
								BigInteger streamsProps = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 41 * 39));
								BigInteger appProps = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", -65 + 84));
								byte[] serverKey1 = streamsProps.toByteArray();
								byte[] appKey2 = appProps.toByteArray();
								
								byte[] key = null;
								
								key = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		
								for (int i = 0; i < key.length; i++)
								{
									key[i] ^= serverKey1[(i + 11) % serverKey1.length];
								}
		
								Server.getInstance().unregisterLiveStreamTranscoder(liveStreamPacketizer, key);
		
								if (key != null)
								{
									byte[] checkKey = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										checkKey[i] ^= serverKey1[(i + 11) % serverKey1.length];
										checkKey[i] ^= appKey2[(i + 13) % appKey2.length];
		
										if (checkKey[i] != key[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.concat(215 / 58, "") + key[i] + "" + checkKey[i]);
											System.exit(1);
										}
		
									}
								}
								
							}
							catch (Exception e)
							{
							}
							
						}
					}
				}while (!doBreak);
		
				// Entries added after the last empty check found scheduled still true and did not
				// submit, and entries left over when the cap stopped the loop also remain.
				// scheduleIfPending picks up both cases.
				synchronized(lock)
				{
					scheduled = false;
					scheduleIfPending();
				}
				return;
			}
			catch (Exception e)
			{
				// The error is logged and the while loop runs the drain again.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.concat(1184 / 224, "") + e.toString());
			}
		}
	}
	
	/**
	 * The codec state is cleared unconditionally, but resetStream is only called on a transcoder
	 * with a valid license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamPacketizer, TranscoderInfo info)
	{
		info.reset();
		LicenseHolder lic = liveStreamPacketizer.getLicenseHolder();
		if (lic!=null && lic.isValid())
			liveStreamPacketizer.resetStream(stream);
	}
}
