/*
 * Static helpers that move RTP session data between description text, XML configuration, media
 * streams and live sessions. startRTPPull builds an RTPSession and RTPStream, asks the stream for
 * its description, sets up each track with a transport string, plays it and registers an
 * RTPIdleHandler with the virtual host. stopRTPPull later unregisters that handler and shuts the
 * session down, so it is meant to receive the RTPPushPublishSession that startRTPPull returned.
 * decodeStreamInfo turns description text into an RTPStream with tracks, while
 * updateSDPDestination rewrites such text for a new destination. loadConfigFile parses an XML file
 * and hands its root to loadDePacketizers, which fills the context's de-packetizer list; the
 * remaining methods build codec configuration bytes and write them into a track's media stream.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils {
	
	/**
	 * Returns sdpData with its media lines rewritten for destination, each followed by a freshly
	 * built host line. Null input comes back as null. If anything throws, the unchanged input is
	 * returned, because newSDPData is only replaced after the whole loop has finished.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpData)
	{
		String newSDPData = sdpData;
		
		try
		{
			if(sdpData != null)
			{
				// The text is split on a separator string and each line is trimmed, so leftover
				// line-end characters are dropped; blank lines are skipped and never copied to the
				// output.
				String[] lines = sdpData.split(FileChunk.concat(189 / 54, ""));
				StringBuffer newData = new StringBuffer();
	
				// A destination flagged as a stream uses its single stream port for video media as
				// well.
				int destVideoPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int destAudioPort = destination.getAudioPort();
				
				String mediaHostStr = null;
	
				boolean multicast = destination.isMulticast();
				for (int i = 0;i < lines.length; i++)
				{
					String line = lines[i].trim();
					if (line.length() <= 0)
						continue;
					
					boolean validLine = true;
					// Lines with this prefix are dropped from the output entirely.
					if (line.startsWith(FileChunk.concat(84 - 72, "")))
						validLine = false;
					else if (line.startsWith(FileChunk.concat(33 + 12, "")))
					{
						// Media lines default to video; only those starting with the audio prefix
						// take the audio port instead.
						boolean videoMedia = !line.startsWith(FileChunk.concat(482 / 75, ""));
						int destPort = videoMedia ? destVideoPort : destAudioPort;
						
						// The marker at portIndex is cut out by skipping three characters, and the
						// destination port is spliced in between spaces; if the marker is absent,
						// the line keeps its original port.
						int portIndex = line.indexOf(FileChunk.concat(-30 - 23, ""));
						if(portIndex >= 0)
							line = line.substring(0,portIndex) + " " + destPort + " " + line.substring(portIndex + 3);
						
						// The host line is built here but appended only after the media line
						// itself, so it always follows the line that produced it; multicast
						// destinations also get the TTL appended.
						if(videoMedia)
							mediaHostStr = Base64.subSequence("", 41 * 37) + destination.getHostType() + " " + destination.getVideoHost() + (multicast ? "" + destination.getTTL() : "");
						else 
							mediaHostStr = Base64.subSequence("", 849 / 172) + destination.getHostType() + " " + destination.getAudioHost() + (multicast ? "" + destination.getTTL() : "");
					}
						
					if (!validLine)
						continue;
					
					newData.append(line + FileChunk.concat(11 * 57, ""));
					
					// mediaHostStr is cleared after use, so it is written once per media line and
					// not repeated after later lines.
					if(mediaHostStr != null)
					{
						newData.append(mediaHostStr+Base64.subSequence("", 376 / 77));
						mediaHostStr = null;
					}
				}
	
				newSDPData = newData.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 30 + 59) + e.toString());
		}
		
		return newSDPData;
	}
	
	/**
	 * Parses a range header into {start, end}, with each slot defaulting to -1. Null input, or a
	 * header without the expected prefix (which is logged), gives {-1, -1}; an unparsable number
	 * leaves only its own slot at -1.
	 */
	public static double[] decodeRangeHeader(String rangeHeader) 
	{
		double[] range = new double[2];
		range[0] = -1;
		range[1] = -1;
		
		if(rangeHeader == null)
			return range;
		
		if (rangeHeader.startsWith(Base64.subSequence("", 49 * 15))) 
		{
			// The first four characters are the prefix and are skipped before the time span is
			// read.
			String timeSpan = rangeHeader.substring(4).trim();

			String startRangeStr = null;
			String endRangeStr = null;

			int separatorIndex = timeSpan.indexOf("");
			if (separatorIndex >= 0) 
			{
				// Text after the separator is the end and text before it is the start; an empty
				// end counts as absent, so only the start is parsed.
				endRangeStr = timeSpan.substring(separatorIndex + 1).trim();
				startRangeStr = timeSpan.substring(0, separatorIndex).trim();
				if (endRangeStr.length() <= 0)
					endRangeStr = null;
			} 
			else
			{
				startRangeStr = timeSpan;
			}

			// A start beginning with this marker returns {-1, -1} at once, without parsing an end.
			if(startRangeStr.startsWith(Base64.subSequence("", 1226 / 201)))
				return range;
			
			// A start that is not a number leaves range[0] at -1, but the end is still tried.
			try 
			{
				range[0] = Double.parseDouble(startRangeStr);
			} catch (Exception e) 
			{
			}

			if (endRangeStr != null) 
			{
				try 
				{
					range[1] = Double.parseDouble(endRangeStr);
				} catch (Exception e) 
				{
				}
			}
		} 
		else 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.concat(11 + 11, "") + rangeHeader);
		}

		return range;
	}
	
	/**
	 * Stops a session started by startRTPPull. It first removes from the virtual host the idle
	 * handler that startRTPPull registered, then shuts the inner RTPSession down with a fresh
	 * status. Nothing happens when there is no inner session or the session has no application
	 * instance. Any exception, including one from a null argument, is logged and not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpSession)
	{
		try 
		{
			RTPSession rtpPullSession = rtpSession.getRTPSession();
			if(rtpPullSession != null)
			{
				IApplicationInstance appInstance = rtpPullSession.getAppInstance();
				if(appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
					RTPIdleHandler idleHandler = rtpPullSession.getIdleHandler();
					if (idleHandler != null) {
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					
					RTPRequestStatus status = new RTPRequestStatus();
					if(rtpPullSession != null)
						rtpPullSession.shutdown(status);
					
				}
				
			}
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.concat(50 + 121, "") + e.toString());
			e.printStackTrace();
		}
		
	}	
	
	/**
	 * Convenience form that treats remotePort as the audio port (or, with videoOnly, as the single
	 * stream port) and leaves the video port at -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean videoOnly, String remoteHost, int remotePort, boolean interleaved)
	{
		return startRTPPull(appInstance, streamName, videoOnly, remoteHost, remotePort, -1, interleaved);
	}

	/**
	 * Same as the form above, with interleaved transport switched on and no video port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean videoOnly, String remoteHost, int remoteAudioPort)
	{
		return startRTPPull(appInstance, streamName, videoOnly, remoteHost, remoteAudioPort, -1, true);
	}
	
	/**
	 * Passes both ports and forces interleaved transport on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean videoOnly, String remoteHost, int remoteAudioPort, int remoteVideoPort)
	{
		return startRTPPull(appInstance, streamName, videoOnly, remoteHost, remoteAudioPort, remoteVideoPort, true);
	}
	
	/**
	 * Builds an RTPDestination from plain arguments. With videoOnly, the first port becomes the
	 * stream port and remoteVideoPort is ignored; otherwise the two ports are set as the audio and
	 * video ports.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean videoOnly, String remoteHost, int remoteAudioPort, int remoteVideoPort, boolean interleaved)
	{
		RTPDestination dest = new RTPDestination();
		
		dest.setHost(remoteHost);
		if(videoOnly)
			dest.setStreamPort(remoteAudioPort);
		else
		{
			dest.setAudioPort(remoteAudioPort);
			dest.setVideoPort(remoteVideoPort);
		}
		
		dest.setRTPWrapped(interleaved);

		return RTPUtils.startRTPPull(appInstance, streamName, dest);
	}
	
	

	/**
	 * Pulls streamName over RTP to dest and returns a wrapper holding the session and the
	 * description text. The wrapper is returned even when a later step threw, as long as the
	 * session itself was created; that session then stays in the session list. Null is returned
	 * only when the session was never built.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination dest)
	{
		RTPPushPublishSession rtpSession = null;
		
		int destAudioPort   = dest.getAudioPort();
		int destVideoPort   = dest.getVideoPort();
		int destStreamPort  = dest.getStreamPort();
		
		String destHost       = dest.getHost();
		String destAudioHost  = dest.getAudioHost();
		String destVideoHost  = dest.getVideoHost();
		
		int destStreamMode = dest.isStream() ? 1 : -1;
		
		boolean rtpWrapped = dest.isRTPWrapped();
		
		boolean multicast = dest.isMulticast();
		int ttl 		  = dest.getTTL();
		
		// Host fallback: the general host comes from dest, else its video host, else its audio
		// host, and missing per-media hosts then take that general host. For example, if only a
		// video host H is set, destHost, the audio host and the video host all become H.
		if(destHost == null)
			destHost = destVideoHost;
		if(destHost == null)
			destHost = destAudioHost;
		if (destAudioHost == null)
			destAudioHost = destHost;
		if (destVideoHost == null)
			destVideoHost = destHost;
		
		RTPSession rtpPullSession = null;
		String sdpData = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext context = vhost.getRTPContext();
			RTPSessions rtpSessions = context.getSessions();
			
			// The session is added to the context's session list before the stream is built, so a
			// partly built session is still listed and stopRTPPull can reach it through the
			// returned wrapper.
			String sessionId = rtpSessions.getNextSessionId();
	
			rtpPullSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpPullSession);
			
			String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(context, streamKey);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(destHost);
			
			rtpPullSession.addRTSPStream(rtpStream);
			
			rtpPullSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// The stream name is split into a name and an extension; the name alone is used both
			// for the stream and for logging.
			String[] streamData = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 19 * 35));
			String streamLogName = streamData[0];
			String streamExt = streamData[1];
	
			rtpStream.setStreamName(streamLogName);
			rtpStream.setStreamNameLogging(streamLogName);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			// Listeners are notified only once the session and its stream are linked to the
			// application instance.
			rtpSessions.notifySessionCreate(appInstance, rtpPullSession);			
			
			RTPRequestStatus status = new RTPRequestStatus();
	
			rtpPullSession.setDescribe(true);
			// describe is called in mode 1 when dest is a single stream and in mode -1 otherwise.
			// Its result becomes the returned description text even if the stream later fails to
			// exist.
			sdpData = rtpStream.describe(rtpPullSession, destStreamMode, status);
			
			// If describe did not leave a stream, one is created. When that also fails, no tracks
			// are set up, nothing plays and no idle handler is registered.
			if(!rtpStream.streamExists())
				rtpStream.createStream(status);
			
			if(rtpStream.streamExists())
			{
				RTPTrack rtpStreamTrack = rtpStream.getStreamTrack();
				
				// The transport prefix depends on whether the stream has a single combined track
				// and whether the destination is multicast.
				String rpdstr = (rtpStreamTrack != null ? Base64.subSequence("", 53 - -54) : FileChunk.concat(6 - -5, "")) + "" +  (multicast ? FileChunk.concat(214 / 34, "") : FileChunk.concat(39 * 29, "")) + "";
				
				String transport = null;
				if(rtpStreamTrack != null)
				{
					// The transport ends with an RTP/RTCP port pair of port and port+1; for
					// example, stream port 6000 yields 6000 followed by 6001.
					transport = rpdstr+Base64.subSequence("", 19 - -53)+(destStreamPort)+""+(destStreamPort+1);
					rtpStreamTrack.setup(status, transport);
					
					rtpStreamTrack.setRTPWrapped(rtpWrapped);
					
					if(multicast)
					{
						rtpStreamTrack.setOutHost(destHost);
						rtpStreamTrack.setRTPTTL(ttl);
						rtpStreamTrack.setRTCPTTL(ttl);
					}
						
				}
				else
				{
					// Without a combined track, video and audio are set up separately, each with
					// its own port pair and host; a missing track is simply skipped.
					RTPTrack rtpVideoTrack = rtpStream.getVideoTrack();
					if(rtpVideoTrack != null)
					{
						transport = rpdstr+FileChunk.concat(585 / 175, "")+(destVideoPort)+""+(destVideoPort+1);
						rtpVideoTrack.setup(status, transport);
						
						rtpVideoTrack.setRTPWrapped(rtpWrapped);
						
						if(multicast)
						{
							rtpVideoTrack.setOutHost(destVideoHost);
							rtpVideoTrack.setRTPTTL(ttl);
							rtpVideoTrack.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack rptAudioTrack = rtpStream.getAudioTrack();
					if(rptAudioTrack != null)
					{
						transport = rpdstr+Base64.subSequence("", 105 + 121) +(destAudioPort)+""+(destAudioPort+1);
						rptAudioTrack.setup(status, transport);			
	
						rptAudioTrack.setRTPWrapped(rtpWrapped);
					
						if(multicast)
						{
							rptAudioTrack.setOutHost(destAudioHost);
							rptAudioTrack.setRTPTTL(ttl);
							rptAudioTrack.setRTCPTTL(ttl);
						}
						
					}
				}
		
				// Each track is started before the stream itself is played.
				for(String trackName:rtpStream.getTrackNames())
				{
					rtpStream.getTrack(trackName).play(status, false);
				}
	
				rtpStream.play(status);
	
				// The returned metadata packet is not kept.
				rtpStream.getMetadataPacket();
				
				// The idle handler is registered last, after playback has started, and it is the
				// handler that stopRTPPull removes.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpPullSession);
				rtpPullSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.concat(226 / 33, "") + e.toString());
			e.printStackTrace();
		}

		// Any created session is wrapped, even after a failure, so the caller can still stop it.
		if(rtpPullSession != null)
		{	
			rtpSession = new RTPPushPublishSession();
			
			rtpSession.setRTPSession(rtpPullSession);
			rtpSession.setSDPData(sdpData);
		}
		
		return rtpSession;
	}
	
	/**
	 * Writes one codec configuration packet for rtpTrack into its media stream at timestamp ts,
	 * made of a tag header followed by bytes. Audio gets a two-byte header with frameType in the
	 * high nibble over 0x0f, so frameType 10 gives 0xAF. Video gets five bytes: 0x10 ORed with
	 * frameType (so 7 gives 0x17), then four zeros. Nothing is written when the track has no media
	 * stream, and errors are logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int frameType, long ts, byte[] bytes)
	{
		try 
		{
			byte[] tagBytes = null;
			
			boolean audioTrack = rtpTrack.isAudio();
			if(audioTrack)
			{
				tagBytes = new byte[2];
				tagBytes[0] = (byte) ((frameType << 4) | 0x0f);
				tagBytes[1] = 0;
			}
			else
			{
				tagBytes = new byte[5];
				tagBytes[0] = (byte) (0x10|frameType);
				tagBytes[1] = 0;
				tagBytes[2] = 0;
				tagBytes[3] = 0;
				tagBytes[4] = 0;
			}
		
			// The size set on the stream covers header plus payload; for example, a 30-byte video
			// config gives 5 + 30 = 35.
			int h264HeaderSize = tagBytes.length + bytes.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if(stream != null)
			{
				// Timecode and size are set before the packet is started, and then the header and
				// payload are appended in that order.
				if(audioTrack)
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(h264HeaderSize);
					stream.startAudioPacket();
					stream.addAudioData(tagBytes, 0, tagBytes.length);
					stream.addAudioData(bytes, 0, bytes.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(h264HeaderSize);
					stream.startVideoPacket();
					stream.addVideoData(tagBytes, 0, tagBytes.length);
					stream.addVideoData(bytes, 0, bytes.length);
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence("", 49 * 19) + e.toString());
			e.printStackTrace();
		}
		
	}	

	/**
	 * Same as the other writeCodecConfig, but with fixed header bytes: 0xAF for audio and 0x17 for
	 * video, the values the frameType form yields for 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long ts, byte[] bytes)
	{
		try 
		{
			byte[] tagBytes = null;
			
			boolean audioTrack = rtpTrack.isAudio();
			if(audioTrack)
			{
				tagBytes = new byte[2];
				tagBytes[0] = (byte) 0xAF;
				tagBytes[1] = 0;
			}
			else
			{
				tagBytes = new byte[5];
				tagBytes[0] = 0x17;
				tagBytes[1] = 0;
				tagBytes[2] = 0;
				tagBytes[3] = 0;
				tagBytes[4] = 0;
			}
		
			int h264HeaderSize = tagBytes.length + bytes.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if(stream != null)
			{
				if(audioTrack)
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(h264HeaderSize);
					stream.startAudioPacket();
					stream.addAudioData(tagBytes, 0, tagBytes.length);
					stream.addAudioData(bytes, 0, bytes.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(h264HeaderSize);
					stream.startVideoPacket();
					stream.addVideoData(tagBytes, 0, tagBytes.length);
					stream.addVideoData(bytes, 0, bytes.length);
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence("", 48 - -16) + e.toString());
			e.printStackTrace();
		}
		
	}	
	
	/**
	 * Reads de-packetizer entries below root and adds each one to the context's de-packetizer list
	 * under a unique name, with its description and properties, once the factory has built an
	 * instance for it. Every failure is logged and stops the remaining entries; entries added
	 * before the failure stay in the list.
	 */
	private static void loadDePacketizers(RTPContext context, Element root) 
	{
		try { 
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String dePacketizerListStr = FileChunk.concat(5 * 29, "");
			XPathExpression RTPDePacketizeListPath = xpath.compile(dePacketizerListStr);
			
			XPathExpression RTPDePacketizePropertyPath = xpath.compile(FileChunk.concat(37 * 29, ""));
			XPathExpression RTPDePacketizeConfigPath = xpath.compile(Base64.subSequence("", -56 - -52));
			
			// Each node matched by the list expression is read as one entry; a match that is not
			// an element fails the cast and ends loading of all later entries.
			NodeList packetizerItems = (NodeList)RTPDePacketizeListPath.evaluate(root, XPathConstants.NODESET);
			
			if(packetizerItems != null)
			{
				for(int i=0; i<packetizerItems.getLength(); i++)
				{
					Element packetizerNode =  (Element)packetizerItems.item(i);
					
					Node nameNode = XMLUtils.getNodeByTagName(packetizerNode, Base64.subSequence("", 39 - 21));
					Node classNode = XMLUtils.getNodeByTagName(packetizerNode, Base64.subSequence("", 951 / 227));
					Node descNode = XMLUtils.getNodeByTagName(packetizerNode, FileChunk.concat(97 + 115, ""));

					RTPDePacketizerList rtpDePacketizerList = context.getDePacketizerList();
					
					// Entries without both a name child and a class child are skipped silently;
					// the description is optional.
					if(nameNode != null && classNode != null)
					{
						String packetizerName = XMLUtils.getNodeValue(nameNode); 
						
						String className = XMLUtils.getNodeValue(classNode);
						String classDescription = null;
						
						if(descNode != null)
							classDescription = XMLUtils.getNodeValue(descNode);
						
						// A duplicate name is made unique by appending a counter that starts at 1
						// and rises until the list has no entry with that name, so earlier entries
						// are never replaced.
						boolean exists = rtpDePacketizerList.exists(packetizerName);
						if(exists)
						{
							int num = 1;
							while(true)
							{
								String newClassName = packetizerName + ""+num+"";
								if(!rtpDePacketizerList.exists(newClassName))
								{
									packetizerName = newClassName;
									break;
								}
								num++;
							}
						}
						
						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(packetizerName, className);
						if(classDescription!= null)
							dePacketizerItem.setDescription(classDescription);
						
						WMSProperties properties = dePacketizerItem.getProperties();
						
						// Config entries are loaded into the item's properties first and property
						// entries second, both into the same WMSProperties.
						NodeList configProperties = (NodeList)RTPDePacketizeConfigPath.evaluate(packetizerNode, XPathConstants.NODESET);
						if(configProperties != null)
							XMLUtils.loadConfigProperies(configProperties, properties);
	
						NodeList packetizerProperties = (NodeList)RTPDePacketizePropertyPath.evaluate(packetizerNode, XPathConstants.NODESET);
						if(packetizerProperties != null)
							XMLUtils.loadConfigProperies(packetizerProperties, properties);
	
						// An item whose factory returns no instance is not added to the list.
						IRTPDePacketizer dePacketizerInstance = RTPDePacketizerFactory.createInstance(context, dePacketizerItem);
						dePacketizerItem.setInstance(dePacketizerInstance);
	
						if(dePacketizerInstance != null)
						{
							rtpDePacketizerList.put(packetizerName, dePacketizerItem);
							// The debug dump of each added item is written through
							// MediaWriterUtils' logger, not RTPUtils'.
							if(WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
						}
						
					}
					
				}
			}
			else {
				// When the list expression yields no node list, an error naming the expression is
				// logged.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(452 / 74, "") + dePacketizerListStr + Base64.subSequence("", 1221 / 189));
			}

		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(-43 - -48, "") + e.toString());
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Parses fileName as XML and loads its de-packetizer definitions into context. A parse or I/O
	 * error is logged together with the file name, and no definitions are loaded.
	 */
	public static void loadConfigFile(RTPContext context, String fileName)
	{
		try { 
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved while reading the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();		

			if(doc != null)
			{
				loadDePacketizers(context, doc.getDocumentElement());
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(755 / 174, "") + fileName + Base64.subSequence("", 102 + 121) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses description text line by line into an RTPStream keyed by streamHost. Lines before the
	 * first media-start line fill stream-level info; each media-start line closes the current
	 * track and opens a new one, and later lines update that track. Each line is tested against
	 * the prefixes in order, and only the first matching branch runs. Unparsable numbers are
	 * ignored and leave defaults, while a null sdpText throws.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context, String streamHost, String sdpText)
	{
		RTPStream stream = new RTPStream(context, streamHost); 

		// The logger is kept only when debug output is enabled, so the per-line check is a plain
		// null test.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack currentTrack = null;
		String currentTrackData = "";
		
		int ttlVal = -1;
		
		// Line endings are normalised to \n before splitting, so a CR LF pair yields an extra
		// empty line.
		sdpText = sdpText.replace(Base64.subSequence("", 101 + 104), "\n");
		sdpText = sdpText.replace("\r", "\n");
		String[] lines = sdpText.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (logger != null)
				logger.debug(FileChunk.concat(1073 / 237, "") + line);

			if (line.startsWith(Base64.subSequence("", 19 * 21)))
			{
				// Closing a track stores the lines gathered since the last close as its announce
				// data. Because the buffer starts empty and is reset only here, the first track
				// also receives every session-level line that came before it.
				if (currentTrack != null) {
					currentTrack.setAnnounceData(currentTrackData);
					// A track still carrying this placeholder id is renamed according to its media
					// type.
					if(currentTrack.getTrackId().equals(Base64.subSequence("", -33 + 35)))
					{
						if(currentTrack.isVideo())
							currentTrack.setTrackId(FileChunk.concat(31 * 31, ""));		
						if(currentTrack.isAudio())
							currentTrack.setTrackId(Base64.subSequence("", 45 - -56));		
					}
					stream.addTrack(currentTrack);
					currentTrackData = "";
				}

				// The new track takes the session-level TTL only if a positive one was read before
				// this line.
				currentTrack = new RTPTrack(Base64.subSequence("", 113 - 96));
				currentTrack.setStream(stream);
				if(ttlVal > 0)
				{
					currentTrack.setRTPTTL(ttlVal);
					currentTrack.setRTCPTTL(ttlVal);
				}
				
				// The first two characters are skipped and the rest is split into tokens: token 0
				// is the media kind, token 1 the port and token 3 the payload type.
				String[] token = line.substring(2).split(Base64.subSequence("", 707 / 149));
				String mediaStr = token[0].trim().toLowerCase();

				if (mediaStr.startsWith(Base64.subSequence("", 55 * 23)))
				{
					currentTrack.setTrackType(IVHost.CONTENTTYPE_AUDIO);
				} 
				else if (mediaStr.startsWith(FileChunk.concat(7 + 88, "")))
				{
					currentTrack.setTrackType(IVHost.CONTENTTYPE_VIDEO);
				}
				else if (mediaStr.startsWith(Base64.subSequence("", 653 / 216)))
				{
					currentTrack.setRTCP(false);
				}
				
				if (token.length > 1)
				{
					try
					{
						// RTCP takes the next port, so 5004 gives RTP 5004 and RTCP 5005; a port
						// of 0 or an unparsable port leaves both unset.
						int rtpPort = Integer.parseInt(token[1].split("")[0]);
						if(rtpPort > 0)
						{
							currentTrack.setRTPInPortNum(rtpPort);
							currentTrack.setRTCPInPortNum(rtpPort+1);							
						}
					}
					catch (Exception e) 
					{
					}
				}
				
				// The payload type is stored only when it parses to 0 or more.
				if(token.length > 3)
				{				
					int rtpMapType = -1;
					try
					{
						rtpMapType = Integer.parseInt(token[3].trim());
					}
					catch (Exception e) 
					{
					}
					if(rtpMapType >= 0)
						currentTrack.setMMapType(rtpMapType);
				}
				
			} 
			else if (line.startsWith(Base64.subSequence("", -50 - -1)))
			{
				// The stream-level audio language is the text after the separator.
				String audioLang = null;
				
				int langIndex = line.indexOf("");
				if(langIndex >= 0)
					audioLang = line.substring(langIndex+1).trim();
				
				if(audioLang != null)
					stream.setMPEGTSAudioLanguage(audioLang);
			}
			else if (line.startsWith(Base64.subSequence("", 127 - 15)))
			{
				// Audio and video bitrates are stored on the stream only when they parse to a
				// positive value.
				int audioBitrate = -1;
				
				int bitrateIndex = line.indexOf("");
				if (bitrateIndex >= 0)
				{
					try
					{
						audioBitrate = Integer.parseInt(line.substring(bitrateIndex+1).trim());
					}
					catch (Exception e) 
					{
					}
				}
				
				if (audioBitrate > 0)
					stream.setMPEGTSAudioBitrate(audioBitrate);	
			}
			else if (line.startsWith(Base64.subSequence("", 865 / 200)))
			{
				int videoBitrate = -1;
				
				int bitrateIndex = line.indexOf("");
				if (bitrateIndex >= 0)
				{
					try
					{
						videoBitrate = Integer.parseInt(line.substring(bitrateIndex+1).trim());
					}
					catch (Exception e) 
					{
					}
				}
				
				if (videoBitrate > 0)
					stream.setMPEGTSVideoBitrate(videoBitrate);	
			} 
			else if(line.startsWith(FileChunk.concat(-52 - 43, ""))
					|| line.startsWith(FileChunk.concat(103 + 125, ""))
					|| line.startsWith(Base64.subSequence("", 22 - 2)))
			{
				// The three PID lines share this parsing. A value with a two-character hex marker
				// is read in base 16 (for example, 1e1 gives 481), otherwise in base 10; the line
				// prefix then selects the video PID, the audio PID or the program id.
				int pid = -1;

				int pidIndex = line.indexOf("");
				if(pidIndex >= 0)
				{
					String pidStr = line.substring(pidIndex+1).trim();
				
					int radix = 10;
					if(pidStr.startsWith(FileChunk.concat(13 * 61, "")))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					
					try 
					{
						pid = Integer.parseInt(pidStr, radix);
					}
					catch (Exception e) 
					{
					}
				}

				if(pid >= 0)
				{
					if(line.startsWith(Base64.subSequence("", 71 + 58)))
						stream.setMPEGTSVideoPID(pid);
					else if(line.startsWith(FileChunk.concat(510 / 122, "")))
						stream.setMPEGTSAudioPID(pid);
					else if(line.startsWith(FileChunk.concat(49 + 91, "")))
						stream.setMPEGTSProgramID(pid);					
				}
			}
			else if (line.startsWith(Base64.subSequence("", 40 + 36)))
			{
				
				// This line is ignored before the first track. The payload type is the first
				// space-separated part and is set even when unparsable, as -1; the last part
				// splits into sample type, timescale and, for audio tracks only, channel count.
				if(currentTrack != null)
				{
					int rtpMapIndex = line.indexOf("");
					if(rtpMapIndex >= 0)
						line = line.substring(rtpMapIndex+1);

					String[] rtpMapParts = line.split(" ");
					if(rtpMapParts.length > 0)
					{
						int rtpMapType = -1;
						try
						{
							rtpMapType = Integer.parseInt(rtpMapParts[0].trim());
						}
						catch (Exception e) 
						{
						}
						currentTrack.setRTPMapType(rtpMapType);
					}

					if(rtpMapParts.length > 1)
					{
						String data = rtpMapParts[rtpMapParts.length-1].trim();
						String[] rtpMapInfo = data.split(Base64.subSequence("", 44 - 42));
						if(rtpMapInfo.length > 0)
						{
							currentTrack.addTrackInfo(Base64.subSequence("", 215 / 35), rtpMapInfo[0]);
							currentTrack.setSampleType(rtpMapInfo[0]);
							
							// A sample type with this prefix switches RTCP off for the track.
							if(rtpMapInfo[0].startsWith(FileChunk.concat(3 * 3, "")))
								currentTrack.setRTCP(false);
						}
						
						if(rtpMapInfo.length > 1)
						{								
							currentTrack.addTrackInfo(Base64.subSequence("", 37 * 31), rtpMapInfo[1]);
							try
							{
								currentTrack.setTimescale(Integer.parseInt(rtpMapInfo[1]));
							}
							catch (Exception e) 
							{
							}
						}
						
						if(currentTrack.isAudio())
						{
							if(rtpMapInfo.length > 2)
							{								
								currentTrack.addTrackInfo(Base64.subSequence("", -9 - 5), rtpMapInfo[2]);
								try
								{
									currentTrack.setChannelCount(Integer.parseInt(rtpMapInfo[2]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.concat(43 * 27, "")))
			{
				if(currentTrack != null)
				{
					// Everything after the first space is split into tokens. Each token containing
					// a separator becomes a lower-cased name and its value in the track info, and
					// empty tokens are skipped.
					int fmtpIdx = line.indexOf(" ");
					if(fmtpIdx >= 0)
					{
						String data = line.substring(fmtpIdx+1).trim();
						
						String[] fmtpTokens = data.split(FileChunk.concat(9 * 37, ""));
						for(int tokenIdx=0;tokenIdx<fmtpTokens.length; tokenIdx++)
						{
							String fmtpToken = fmtpTokens[tokenIdx].trim();
							if(fmtpToken.length() == 0)
								continue;
							
							int idx = fmtpToken.indexOf("");
							if(idx >= 0)
								currentTrack.addTrackInfo(fmtpToken.substring(0, idx).trim().toLowerCase(), fmtpToken.substring(idx+1).trim());
						}
						
					}				
				}
			}
			else if (line.startsWith(FileChunk.concat(15 * 17, "")))
			{
				// The track id is the text after the separator, kept untrimmed.
				if(currentTrack != null)
				{
					int fmtpIdx = line.indexOf("");
					if(fmtpIdx >= 0)
					{
						String data = line.substring(fmtpIdx+1);
						currentTrack.setTrackId(data);
					}
				}
			} 
			else if (line.startsWith(Base64.subSequence("", 89 + 105)))
			{
				if(currentTrack != null)
				{
					int mIdx = line.indexOf("");
					if(mIdx >= 0)
					{
						String data = line.substring(mIdx+1).trim();
						currentTrack.addTrackInfo(Base64.subSequence("", 1328 / 223), data);
					}
				}
			}
			else if (line.startsWith(Base64.subSequence("", 169 / 51)))
			{
				if(currentTrack != null)
				{
					int fxIdx = line.indexOf("");
					if(fxIdx >= 0)
					{
						// The resolution comes from the second token, split into width and then
						// height; the width is set before the height is parsed, so a bad height
						// still leaves the width in place.
						String fmtpData = line.substring(fxIdx+1).trim();
						String[] fmtpTokens = fmtpData.split(FileChunk.concat(482 / 124, ""));
						if(fmtpTokens.length >= 2)
						{
							String[] resolutionTokens = fmtpTokens[1].split(Base64.subSequence("", 404 / 112));
							if(resolutionTokens.length >= 2)
							{
								try
								{
									currentTrack.setFrameWidth(Integer.parseInt(resolutionTokens[0]));
									currentTrack.setFrameHeight(Integer.parseInt(resolutionTokens[1]));
								}
								catch (Exception e) 
								{
								}
							}
						}
					}
				}
			}				
			else if (line.startsWith(Base64.subSequence("", 27 * 49))) 
			{
				// Sets the upper 32 bits of the track SSRC and keeps the lower ones; for example,
				// SSRC 0x12345678 with device id 2 becomes 0x212345678. A hex value takes a
				// two-character marker, and a bad value counts as 0.
				int fx = line.indexOf("");
				
				long deviceId = 0;

				if (fx >= 0) 
				{
					String devicdIdStr = line.substring(fx + 1).trim();

					String[] devID = devicdIdStr.split(Base64.subSequence("", 51 * 55));
					if (devID.length > 0) 
					{
						int radix = 10;
						if (devID[0].startsWith(Base64.subSequence("", 16 + 70))) 
						{
							devID[0] = devID[0].substring(2);
							radix = 16;
						}
						try {
							deviceId = Long.parseLong(devID[0], radix);
						} catch (Exception e) 
						{
						}

						if(currentTrack != null)
							currentTrack.setSSRC((currentTrack.getSSRC() & 0xFFFFFFFFL) + (deviceId << 32));
					}
				}
			} 
			else if (line.startsWith(Base64.subSequence("", 28 + 57))) 
			{
				// Sets the lower bits and keeps the upper 32. The index is added, not masked, so a
				// value above 32 bits carries into the upper half.
				int fx = line.indexOf("");

				long index = 0;

				if (fx >= 0) 
				{
					String indexStr = line.substring(fx + 1).trim();

					String[] ind = indexStr.split(Base64.subSequence("", 10 - 9));
					if (ind.length > 0) 
					{
						int radix = 10;
						if (ind[0].startsWith(Base64.subSequence("", 13 * 3))) 
						{
							ind[0] = ind[0].substring(2);
							radix = 16;
						}

						try 
						{
							index = Long.parseLong(ind[0], radix);
						} 
						catch (Exception e) 
						{
						}
						
						if(currentTrack != null)
							currentTrack.setSSRC((currentTrack.getSSRC() & 0xFFFFFFFF00000000L) + index);
					}
				}
			} 
			else if (line.startsWith(Base64.subSequence("", 21 * 57)))
			{
				// The whole SSRC is replaced; a bad value sets it to 0.
				int ssxInd = line.indexOf("");

				long ssrc = 0;

				if (ssxInd >= 0) 
				{
					String ssrcStr = line.substring(ssxInd + 1).trim();

					String[] ss = ssrcStr.split(FileChunk.concat(-24 - -4, ""));
					if (ss.length > 0) 
					{
						int radix = 10;
						if (ss[0].startsWith(Base64.subSequence("", 41 * 39))) 
						{
							ss[0] = ss[0].substring(2);
							radix = 16;
						}

						try 
						{
							ssrc = Long.parseLong(ss[0], radix);
						} 
						catch (Exception e) 
						{
						}
						
						if(currentTrack != null)
							currentTrack.setSSRC(ssrc);							
					}
				}
			} 
			else if (currentTrack == null && line.startsWith(FileChunk.concat(120 + 43, ""))) 
			{
				// This branch and the following session-level branches apply only while no track
				// is open. They drop the first two characters and store any non-empty text as
				// stream info.
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					stream.addStreamInfo(FileChunk.concat(49 + 37, ""), data);
				}
			}
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 80 - 10)))
			{
				// Tokens 1, 2 and 5 give the session id, version and address; an unparsable id or
				// version is stored as -1.
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence("", 56 + 36), data);
					
					String[] streamSes = data.split(FileChunk.concat(115 + 92, ""));
					if(streamSes.length > 1)
					{
						long streamSessionId = -1;
						try
						{
							streamSessionId = Long.parseLong(streamSes[1]);
						}
						catch (Exception e) 
						{
						}
						stream.setStreamSessionId(streamSessionId);
					}
					
					if(streamSes.length > 2)
					{
						long streamSessionVersion = -1;
						try
						{
							streamSessionVersion = Long.parseLong(streamSes[2]);
						}
						catch (Exception e) 
						{
						}
						stream.setStreamSessionVersion(streamSessionVersion);

					}
					
					if(streamSes.length > 5)
					{
						String ipAddr = streamSes[5];
						stream.setStreamSessionIp(ipAddr);
					}
					
					
				}
			} 
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 21 * 33))) 
			{
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence("", 39 * 43), data);
				}
			} 
			else if (currentTrack == null && line.startsWith(FileChunk.concat(123 - 66, ""))) 
			{
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					stream.addStreamInfo(FileChunk.concat(7 * 57, ""), data);
				}
			} 
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 33 + 1)))
			{
				String data = line.substring(2).trim();
				if(data.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence("", 45 - 30), data);
				}
			} 
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 55 * 41))) 
			{
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					stream.addStreamInfo(Base64.subSequence("", 54 - 56), data);
				}
			}
			else if (currentTrack == null && line.startsWith(FileChunk.concat(51 * 63, "")))
			{
				String data = line.substring(2).trim();
				if(data.length() > 0)
				{
					stream.addStreamInfo(FileChunk.concat(53 - -12, ""), data);
				}
			}
			else if (line.startsWith(Base64.subSequence("", 35 - -38)))
			{
				// At session level, token 2 is the host, and any text after a separator inside it
				// is a TTL. A positive TTL is kept in ttlVal and given to every track opened
				// afterwards.
				String data = line.substring(2).trim();
				
				if(currentTrack == null)
				{
					if(data.length()>0)
					{
						stream.addStreamInfo(FileChunk.concat(887 / 246, ""), data);
						
						String[] addrInfo = data.split(FileChunk.concat(602 / 165, ""));
						if (addrInfo.length >=3)
						{
							String host = addrInfo[2].trim();
							
							int tllIdx = host.indexOf("");
							String ttl = null;
							if(tllIdx >= 0)
							{
								ttl = host.substring(tllIdx+1);
								host = host.substring(0, tllIdx);
							}
								
							if (ttl != null)
							{
								int t = -1;
								try
								{
									t = Integer.parseInt(ttl);
								}
								catch (Exception e) 
								{
								}
								if(t > 0)
									ttlVal = t;
							}
							stream.setHost(host);
						}
					}
				}
				else
				{
					// Inside a track, the same host and TTL apply to that track only, and the raw
					// text is also kept as track info.
					String[] addrInfo = data.split(FileChunk.concat(-48 + 126, ""));
					if (addrInfo.length >=3)
					{
						String host = addrInfo[2].trim();
						
						int tllIdx = host.indexOf("");
						String ttl = null;
						if(tllIdx >= 0)
						{
							ttl = host.substring(tllIdx+1);
							host = host.substring(0, tllIdx);
						}

						if (ttl != null)
						{
							int t = -1;
							try
							{
								t = Integer.parseInt(ttl);
							}
							catch (Exception e) 
							{
							}
							if(t > 0)
							{
								currentTrack.setRTPTTL(t);
								currentTrack.setRTCPTTL(t);
							}
							
						}
						
						currentTrack.setHost(host);
					}
					if (data.length() > 0)
						currentTrack.addTrackInfo(FileChunk.concat(170 / 35, ""), data);
				}
			} 
			else if (line.startsWith(Base64.subSequence("", 54 + 68)))
			{
				if (currentTrack != null)
				{
					int bitrateIndex = line.indexOf("");
					if (bitrateIndex >= 0)
						line = line.substring(bitrateIndex + 1).trim();

					try
					{
						// The bitrate is scaled by 1024 with a shift, so 128 becomes 131072.
						int bitrate = Integer.parseInt(line, 10);
						currentTrack.setBitrate(bitrate << 10);
					} catch (Exception e) { }
				}
			}
			else if (line.startsWith(Base64.subSequence("", 23 - 7)))
			{
				// The text goes to stream info before the first track and to track info after it.
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					if(currentTrack == null)
						stream.addStreamInfo(Base64.subSequence("", 12 + 79), data);
					else
						currentTrack.addTrackInfo(FileChunk.concat(38 + 80, ""), data);
				}

			} 
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 57 * 19))) 
			{
				String data = line.substring(2).trim();
				if (data.length() > 0)
					stream.addStreamInfo(FileChunk.concat(303 / 50, ""), data);
			} 
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 228 / 50))) 
			{
				String data = line.substring(2).trim();
				if (data.length() > 0) 
					stream.addStreamInfo(FileChunk.concat(33 * 21, ""), data);
			} 
			else if (currentTrack == null && line.startsWith(Base64.subSequence("", 2 - -38)))
			{ 
				String data = line.substring(2).trim();
				if (data.length() > 0)
					stream.addStreamInfo(FileChunk.concat(51 - 49, ""), data);
			}
			else if (line.startsWith(Base64.subSequence("", 13 * 63))) {
				if (currentTrack != null)
				{
					String data = line.substring(2).trim();
					
					int rtpPortIdx = data.indexOf("");
					if(rtpPortIdx >= 0)						
					{
						String mediaInfo = data.substring(rtpPortIdx+1).trim();
						String[] mediaTokens = mediaInfo.split(Base64.subSequence("", 43 * 19));
						// The track is marked interleaved only when the first token ends with this
						// suffix. A token with the channel prefix then gives the pair, split at a
						// separator; RTP and RTCP in-ports are set together, so a bad second
						// number leaves both unset.
						if(mediaTokens[0].endsWith(Base64.subSequence("", 45 + 111)))
						{
							currentTrack.setInterleaved(true);
							
							for(int mtIdx = 1; mtIdx < mediaTokens.length; mtIdx++)
							{
								String mediaTokenStr = mediaTokens[mtIdx].trim();
								if(mediaTokenStr.startsWith(FileChunk.concat(37 - 62, "")))
								{
									int p = mediaTokenStr.indexOf("");
									if(p >= 0)
									{
										String portNums = mediaTokenStr.substring(p+1);
										int spChars = portNums.indexOf("");
										if(spChars > 0)
										{
											int rtpPortNum = -1;
											int rtcpPortNum = -1;
											try
											{
												rtpPortNum = Integer.parseInt(portNums.substring(0, spChars));
												rtcpPortNum = Integer.parseInt(portNums.substring(spChars + 1));
												
												currentTrack.setRTPInPortNum(rtpPortNum);
												currentTrack.setRTCPInPortNum(rtcpPortNum);
											}
											catch (Exception e) 
											{
											}
										}
										else
										{
											int rtpPortNum = -1;
											try {
												// no separator: the whole value is the RTP channel
												rtpPortNum = Integer.parseInt(portNums);
												
												currentTrack.setRTPInPortNum(rtpPortNum);												
											}
											catch (Exception e) 
											{
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.subSequence("", 110 + 39))) 
			{
				// The text is split at its first separator into a name and a value; without one,
				// the whole text is the name and the value is null.
				String data = line.substring(2).trim();
				if (data.length() > 0)
				{
					int p = data.indexOf("");
					String name = null;
					String value = null;
					
					if(p >= 0)
					{
						name = data.substring(0, p).trim();
						value = data.substring(p+1).trim();
					}
					else
						name = data;
					
					if(currentTrack != null)
						currentTrack.addTrackInfo(name, value);
					else
						stream.addStreamAttribute(name, value);
				}
			}
			
			// Every line, matched or not, is appended to the current track's buffer.
			currentTrackData += line+"\n";
		}
		
		// The last track is closed the same way here, because no later media-start line triggers
		// its close.
		if (currentTrack != null)
		{
			currentTrack.setAnnounceData(currentTrackData);
			if(currentTrack.getTrackId().equals(Base64.subSequence("", 113 - 14)))
			{
				if(currentTrack.isVideo())
					currentTrack.setTrackId(Base64.subSequence("", 226 / 45));		
				if(currentTrack.isAudio())
					currentTrack.setTrackId(Base64.subSequence("", 42 + 79));		
			}
			
			stream.addTrack(currentTrack);
		}

		// An audio track with payload type 0 and no sample type gets fixed defaults: three info
		// entries, a timescale of 8000 and one channel.
		currentTrack = stream.getAudioTrack();

		if (currentTrack != null)
		{
			int rtpMapType = currentTrack.getMMapType();
			int trackType = currentTrack.getTrackType();

			String sampleTypeString = currentTrack.getTrackInfo(Base64.subSequence("", 12 - 22));

			if (trackType == IVHost.CONTENTTYPE_AUDIO && rtpMapType == 0 && sampleTypeString == null)
			{
				currentTrack.addTrackInfo(FileChunk.concat(112 - 96, ""), "");
				currentTrack.addTrackInfo(Base64.subSequence("", 89 - 67), "");
				currentTrack.addTrackInfo(FileChunk.concat(18 - 57, ""), "");
				
				currentTrack.setSampleType(FileChunk.concat(-59 - -9, ""));
				currentTrack.setTimescale(8000);
				currentTrack.setChannelCount(1);
			}
		}
		
		// Codec configuration is extracted only after all tracks have been added.
		stream.extractCodecConfigFromTrackInfo();
		
		return stream;
	}
	
	/**
	 * Wraps formatH264CodecConfig's record in a five-byte header: 7 + (1 << 4) = 0x17, then four
	 * zeros, the same header writeCodecConfig uses for video. For example, a 25-byte record gives
	 * a 30-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> pps, byte[] mediaHeader)
	{
		byte[] videoCodecConfig = null;
		
		byte[] h264Bytes= formatH264CodecConfig(sps, pps, mediaHeader);
		if(h264Bytes != null)
		{
			videoCodecConfig = new byte[h264Bytes.length+5];
			videoCodecConfig[0] = (byte) (7 + (1 << 4));
			videoCodecConfig[1] = 0;
			videoCodecConfig[2] = 0;
			videoCodecConfig[3] = 0;
			videoCodecConfig[4] = 0;
			System.arraycopy(h264Bytes, 0, videoCodecConfig, 5, h264Bytes.length);
		}
		
		return videoCodecConfig;
	}
	
	/**
	 * Builds an H.264 configuration record from one SPS and a list of PPS. Its size is 8 header
	 * bytes, plus the SPS, one count byte, and two length bytes plus the data for each PPS; a
	 * 10-byte SPS and one 4-byte PPS give 8 + 10 + 1 + 6 = 25. sps needs at least four bytes
	 * unless mediaHeader supplies bytes 1 to 3.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> pps, byte[] mediaHeader)
	{
		int packetLen = 8 + sps.length + 1;
		
		for(byte[] p:pps)
			packetLen += 2+p.length;
			
		byte[] videoCodecConfig = new byte[packetLen];
		
		videoCodecConfig[0] = 1;
		
		boolean spsChanged = false;
				
		// A mediaHeader of three or more bytes supplies bytes 1 to 3 in place of SPS bytes 1 to 3.
		if(mediaHeader != null && mediaHeader.length >= 3)
		{
			videoCodecConfig[1] = mediaHeader[0];
			videoCodecConfig[2] = mediaHeader[1];
			videoCodecConfig[3] = mediaHeader[2];
			spsChanged = true;
		}			
				
		if(!spsChanged)
		{
			videoCodecConfig[1] = sps[1];
			videoCodecConfig[2] = sps[2];
			videoCodecConfig[3] = sps[3];
		}
		// Byte 4 is fixed at 0xFF, and byte 5 is 0xE1, whose low bits hold the SPS count of one.
		videoCodecConfig[4] = (byte) 0xFF;
		videoCodecConfig[5] = (byte) (0xE0 | 0x01);

		videoCodecConfig[6] = (byte) ((sps.length>>8)&0xFF);
		videoCodecConfig[7] = (byte) (sps.length&0xFF);
		System.arraycopy(sps, 0, videoCodecConfig, 8, sps.length);

		// The PPS count is written in one byte, so only its low 8 bits are kept.
		videoCodecConfig[8 + sps.length] = (byte) (pps.size()&0xFF);
		
		// Each PPS is written as a two-byte big-endian length followed by its data, so only the
		// low 16 bits of each length survive.
		int offset = 9 + sps.length;
		for(byte[] p:pps)
		{
			videoCodecConfig[offset+0] = (byte) ((p.length>>8)&0xFF);
			videoCodecConfig[offset+1] = (byte) (p.length&0xFF);
			System.arraycopy(p, 0, videoCodecConfig, offset+2, p.length);
			offset += 2+p.length;
		}
	
		return videoCodecConfig;
	}
	
}
