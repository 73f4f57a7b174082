/*
 * Packetizes H.264 video from FLV-style media packets into RTP payloads using three forms: single
 * NAL unit packets, aggregates marked with type 24 (STAP-A), and fragments marked with type 28
 * (FU-A). handleAMFPacket picks a single-optimization or multi-optimization path once. Both paths
 * send RTCP first, cache codec config from sequence headers, and walk the length-prefixed NAL
 * units that start at byte 5. Each payload is built in an array that reserves 12 leading bytes for
 * the RTP header, queued with addPendingBlock, and emitted by writePendingBlocks. The cached
 * nalUnitLen controls how later packets are parsed, so a sequence header must arrive before media
 * that does not use 4-byte lengths. getDescribeInfo builds SDP text from the codec config packet,
 * or falls back to track info.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload limit, not counting the 12 reserved header bytes. Larger NAL units are fragmented,
	 * and aggregates must fit within it.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * NAL unit slices waiting to be aggregated on the multi path. They still point into the source
	 * packet buffer until flushPendingFragments copies them out.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, a NAL unit's fragments are made nearly equal in size instead of filling each one
	 * to maxPacketSize-2.
	 */
	protected boolean isBalanced = true;
	/**
	 * Unit count and payload byte total for pendingFragments. Callers reset both after every
	 * flush, because flushPendingFragments sizes its buffer from them.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timecode of the latest media packet, set on both paths.
	 */
	protected long lastTimecode = -1;

	/**
	 * Chooses the single-optimization path when true; can be overridden by a stream property on
	 * the first call.
	 */
	protected boolean singleOptimization = true;

	protected boolean inited = false;

	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// Payload type written into outgoing blocks and into the SDP.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long cupt)
	{
		// The stream property is read only on the first call, and only if the stream and its
		// properties are non-null; later calls keep that choice.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(Base64.subSequence("", 125 + 33), singleOptimization);
				}
			}

			inited = true;
		}

		if (singleOptimization)
			return handleAMFPacketSingleOptimization(os, stream, rtpTrack, packet, cupt);
		else
			return handleAMFPacketMultiOptimization(os, stream, rtpTrack, packet, cupt);
	}

	public int handleAMFPacketMultiOptimization(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long cupt)
	{
		byte[] buffer;
		int offset;
		int len;
		int nalLenSize;

		int cnt = 0;
		// RTCP goes out before any media, and its count is included in the returned total.
		cnt += rtcpSender.sendRTCP(os, this, stream, rtpTrack, packet, cupt);

		try
		{
			// The 5-byte FLV video header plus a 4-byte length field is the smallest packet worth
			// parsing.
			if (packet.getSize() >= 9)
			{
				buffer = packet.getData();
				len = packet.getSize();
				int b0 = packet.getFirstByte();
				int b1 = packet.getSecondByte();

				int videoCodecId = FLVUtils.getVideoCodec(b0);
				// Codec 7 with a second byte other than 1 is H.264 non-media, so nothing is sent
				// for it. Other codec ids, and packets whose second byte is 1, fall through to the
				// media branch.
				if (videoCodecId == 7 && b1 != 1) // H264
				{
					if (b1 == 0) // sequence header
					{
						// The AVCC record starts after the 5-byte header. Both parts and info are
						// kept for NAL length parsing.
						h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, len - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(packet)) // codec config packets are not sent as media
				{
					int timescale = rtpTrack.getTimescale();
					// Adds the composition offset to the millisecond time, then scales to the
					// track clock. For example, cupt 1000, offset 40 and timescale 90000 give
					// 1040*90000/1000 = 93600.
					long timecode = (cupt + FLVUtils.getVideoTimecodeOffset(buffer)) * timescale / 1000;
					lastTimecode = timecode;

					// Falls back to 4-byte length prefixes until a sequence header supplies
					// nalUnitLen.
					nalLenSize = 4;
					if (h264CodecConfigInfo != null)
						nalLenSize = h264CodecConfigInfo.nalUnitLen;

					int nalLen;

					offset = 5;
					// Continues only while a whole length field remains. A zero, negative or
					// overrunning length ends parsing, and the rest of the packet is dropped.
					while (offset+nalLenSize <= len)
					{
						nalLen = BufferUtils.byteArrayToInt(buffer, offset, nalLenSize);
						offset += nalLenSize;
						if (nalLen <= 0 || (offset+nalLen) > len)
							break;

						if (nalLen > maxPacketSize)
						{
							// Pending small units are flushed first so the output keeps the NAL
							// units in their order.
							if (pendingCount > 0)
							{
								flushPendingFragments(os, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							if (isBalanced)
							{
								int fragmentSize;
								// The NAL header byte is not copied; its bits travel in the two FU
								// bytes. That leaves nalLen-1 bytes, split into
								// ceil((nalLen-1)/(maxPacketSize-2)) pieces. For nalLen 3000 with
								// a limit of 1360: 2999/1358 gives 3 fragments, and fragmentSize =
								// ceil(2999/3) = 1000, so the pieces are 1000, 1000 and 999.
								int fragmentCnt = ((nalLen-1) / (maxPacketSize-2)) + ((nalLen-1) % (maxPacketSize-2) > 0 ? 1 : 0);
								int totalPos = 1;
								int pos = 0;
								fragmentSize = ((nalLen-1) / fragmentCnt) + ((nalLen-1) % fragmentCnt > 0 ? 1 : 0);

								byte fragHdr1 = buffer[offset];
								byte fragHdr2;
								while(totalPos < nalLen)
								{
									// Trims the last fragment to the bytes that remain.
									if ((totalPos+fragmentSize) > nalLen)
										fragmentSize = nalLen - totalPos;

									// 12 reserved header bytes plus the FU indicator and FU
									// header.
									int filesize = 14+fragmentSize;
									byte[] tmpBuffer = new byte[filesize];
									addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));

									// add fragmentation data
									tmpBuffer[12] = (byte) ((fragHdr1 & 0xe0) + 28);
									// The indicator keeps the F and NRI bits of the original
									// header and sets type 28. The FU header sets 0x80 on the
									// first piece, 0x40 on the piece that reaches nalLen, and
									// carries the original unit type.
									fragHdr2 = (byte) ((pos == 0 ? 0x80 : 0) + ((totalPos + fragmentSize == nalLen) ? 0x40 : 0) + (fragHdr1 & 0x1f));
									tmpBuffer[13] = fragHdr2;

									// Starts at totalPos, which begins at 1, skipping the original
									// NAL header byte.
									System.arraycopy(buffer, offset+totalPos, tmpBuffer, 14, fragmentSize);
									pos++;
									totalPos += fragmentSize;
								}

							}
							else
							{
								int fragmentSize;
								int totalPos = 1;
								int pos = 0;

								byte fragHdr1 = buffer[offset];
								byte fragHdr2;
								while(totalPos < nalLen)
								{
									// Each fragment is filled to maxPacketSize-2. For nalLen 3000
									// this gives 1358, 1358 and 283.
									fragmentSize = maxPacketSize - 2;
									if ((totalPos+fragmentSize) > nalLen)
										fragmentSize = nalLen - totalPos;

									int filesize = 14+fragmentSize;
									byte[] tmpBuffer = new byte[filesize];
									addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));

									// add fragmentation data
									tmpBuffer[12] = (byte) ((fragHdr1 & 0xe0) + 28);
									fragHdr2 = (byte) ((pos == 0 ? 0x80 : 0) + ((totalPos + fragmentSize == nalLen) ? 0x40 : 0) + (fragHdr1 & 0x1f));
									tmpBuffer[13] = fragHdr2;

									System.arraycopy(buffer, offset+totalPos, tmpBuffer, 14, fragmentSize);
									pos++;
									totalPos += fragmentSize;
								}
							}
						}
						else
						{
							// An aggregate needs 1 type byte, a 2-byte length per unit (including
							// the new one), and the payloads. If adding this unit would exceed the
							// limit, the current group is flushed. For example, two pending
							// 500-byte units plus a 300-byte unit give 1+6+1300 = 1307, which
							// still fits within 1360.
							if (1 + (2 * (pendingCount + 1)) + (pendingSize + nalLen) > maxPacketSize)
							{
								flushPendingFragments(os, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							pendingFragments.add(new PacketFragment(buffer, offset, nalLen));
							pendingCount++;
							pendingSize += nalLen;
						}

						// Moves past this unit to the next length prefix.
						offset += nalLen;
						if (offset >= len)
							break;
					}

					// Flushes the leftovers so units never carry over into the next packet, which
					// has a different timecode.
					if (pendingCount > 0)
					{
						flushPendingFragments(os, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					cnt += writePendingBlocks(os, rtpTrack, sdpTypeId);

				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, and whatever count was reached so far is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.concat(56 - 1, "") + e.toString());
			e.printStackTrace();
		}

		return cnt;
	}

	/**
	 * One pending unit becomes a plain single NAL packet with no extra header. Several units
	 * become a type-24 aggregate, each preceded by a 2-byte length. For units of 100 and 50 bytes
	 * the size is 13+4+150 = 167.
	 */
	private final void flushPendingFragments(OutputStream os, int cnt, int payloadSize, long timecode)
	{
		int filesize;
		byte[] tmpBuffer;

		int fragCnt = pendingFragments.size();
		if (fragCnt > 0)
		{
			if (fragCnt == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);
				filesize = 12 + fragment.getLen();
				tmpBuffer = new byte[filesize];
				addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), tmpBuffer, 12, fragment.getLen());
			}
			else
			{
				int offset = 1;
				filesize = 13 + (cnt * 2) + payloadSize;
				tmpBuffer = new byte[filesize];
				addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));

				tmpBuffer[12] = 24;
				while (fragCnt > 0)
				{
					// Put the fragment size
					PacketFragment fragment = pendingFragments.remove(0);

					// The length is written right after the type byte, or after the previous
					// unit's data, before that unit's bytes.
					BufferUtils.intToByteArray(fragment.getLen(), tmpBuffer, 12+offset, 2);
					offset += 2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), tmpBuffer, 12+offset, fragment.getLen());
					offset += fragment.getLen();

					fragCnt--;
				}
			}
		}
	}

	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Returns zero because both paths queue and write all of a packet's blocks within the same
		// call.
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket videoCodecConfigPacket, int audioSamplesPerFrame, int videoTimescale)
	{
		StringBuffer sdp = new StringBuffer();

		// A non-positive timescale defaults to the 90000 H.264 video clock.
		if (videoTimescale <= 0)
			videoTimescale = 90000;

		boolean useDisplaySize = false;

		try
		{
			String profileLevelIdStr = "";
			String spropParameterSetsStr = "";
			String parametersStr = FileChunk.concat(391 / 85, "");
			String sizeStr = null;
			String secondarySizeStr = null;
			double frameRate = 0;

			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSProperties props = appInstance.getRTPProperties();
						useDisplaySize = props.getPropertyBoolean(Base64.subSequence("", 82 - 72), useDisplaySize);
					}
				}
			}

			long startTimecode = 0;
			if (packet != null)
				startTimecode = packet.getAbsTimecode();

			// The codec config is parsed from byte 5, after the FLV video header.
			if(videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 7)
			{
				int videoCodecHdrOffset = 5;
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), videoCodecHdrOffset, videoCodecConfigPacket.getSize() - videoCodecHdrOffset);
				if(parts != null)
				{
					// If decoding fails, frame rate and sizes stay unset, so the track fallback
					// below can fill the sizes.
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoCodecConfigPacket.getData(), videoCodecHdrOffset);
						if(h264CodecConfigInfo != null)
						{
							frameRate = h264CodecConfigInfo.frameRate;
							if(useDisplaySize)
							{
								sizeStr = h264CodecConfigInfo.displayWidth + "" + h264CodecConfigInfo.displayHeight;
								secondarySizeStr = Base64.subSequence("", 37 * 47) + h264CodecConfigInfo.displayHeight + "" + h264CodecConfigInfo.displayWidth;
							}
							else
							{
								sizeStr = h264CodecConfigInfo.width + "" + h264CodecConfigInfo.height;
								secondarySizeStr = FileChunk.concat(15 * 9, "") + h264CodecConfigInfo.height + "" + h264CodecConfigInfo.width;
							}
						}
					}
					catch (Exception e)
					{
					}
					// Profile-level-id is uppercased, and each part is appended only when
					// non-empty.
					profileLevelIdStr = parts.getProfileLevelIdStr();
					if(profileLevelIdStr.length() > 0)
						parametersStr += FileChunk.concat(67 - 18, "") + profileLevelIdStr.toUpperCase();

					spropParameterSetsStr = parts.getSpropParameterSetsStr();
					if(spropParameterSetsStr.length() > 0)
						parametersStr += Base64.subSequence("", 55 * 31) + spropParameterSetsStr;
				}
			}

			// Sizes missing from the codec config are taken from the stream's video track. Frame
			// or display dimensions are used according to useDisplaySize, and only when both
			// values are positive.
			if ((secondarySizeStr == null || sizeStr == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if(secondarySizeStr == null)
						{
							String infoStr = videoTrack.getTrackInfo(FileChunk.concat(-62 - -24, ""));
							if (infoStr != null)
							{
								secondarySizeStr = infoStr;
							}
						}

						if (sizeStr == null)
						{
							int videoW = videoTrack.getFrameWidth();
							int videoH = videoTrack.getFrameHeight();

							if(useDisplaySize)
							{
								videoW = videoTrack.getDisplayWidth();
								videoH = videoTrack.getDisplayHeight();
							}

							if (videoW > 0 && videoH > 0)
								sizeStr = videoW + "" + videoH;
						}
					}
				}
			}

			int sdpTypeId = this.sdpTypeId;

			// The first two lines are always written from the payload type, timescale and
			// parameters. Size and frame-rate lines follow only when known.
			sdp.append(FileChunk.concat(10 + 59, "") + sdpTypeId + FileChunk.concat(-77 + 90, "") + videoTimescale + Base64.subSequence("", 974 / 191));
			sdp.append(Base64.subSequence("", 61 - -37) + sdpTypeId + " " + parametersStr + FileChunk.concat(-6 - -57, ""));

			if (secondarySizeStr != null)
				sdp.append(Base64.subSequence("", 29 * 37) + secondarySizeStr + Base64.subSequence("", 26 + 54));

			if (sizeStr != null)
				sdp.append(Base64.subSequence("", 27 + 4) + sdpTypeId + " " + sizeStr + FileChunk.concat(41 * 7, ""));

			if (frameRate > 0)
				sdp.append(FileChunk.concat(27 - 12, "") + frameRate + Base64.subSequence("", 57 * 41));

		}
		catch (Exception e)
		{
			// If an exception occurs, the SDP built up to that point is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence("", 4 + 119) + e.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdp.toString());
		info.setTimescale(videoTimescale);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}

	public int handleAMFPacketSingleOptimization(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long cupt)
	{
		byte[] buffer;
		int offset;
		int len;
		int nalLenSize;

		int cnt = 0;

		// RTCP is sent first, as on the multi path.
		cnt += rtcpSender.sendRTCP(os, this, stream, rtpTrack, packet, cupt);

		try
		{
			if (packet.getSize() >= 9)
			{
				buffer = packet.getData();
				len = packet.getSize();
				int b0 = packet.getFirstByte();
				int b1 = packet.getSecondByte();

				int videoCodecId = FLVUtils.getVideoCodec(b0);
				if (videoCodecId == 7 && b1 != 1) // H264
				{
					if (b1 == 0) // sequence header
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, 5, len - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(packet)) // codec config packets are not sent as media
				{
					int timescale = rtpTrack.getTimescale();
					long timecode = (cupt + FLVUtils.getVideoTimecodeOffset(buffer)) * timescale / 1000;
					lastTimecode = timecode;

					// The first pass only measures the packet: unit count, aggregate length, and
					// whether any unit exceeds the limit.
					int singleCnt = 0;
					int singleLen = 0;
					boolean largePacket = false;

					nalLenSize = 4;
					if (h264CodecConfigInfo != null)
						nalLenSize = h264CodecConfigInfo.nalUnitLen;

					offset = 5;
					int nalLen = 0;
					while (offset+nalLenSize <= len)
					{
						nalLen = BufferUtils.byteArrayToInt(buffer, offset, nalLenSize);
						offset += nalLenSize;
						if (nalLen <= 0 || (offset+nalLen) > len)
							break;

						singleCnt++;
						// Each unit costs its 2-byte length prefix plus its data inside an
						// aggregate.
						singleLen += 2+nalLen; // 2 byte nal len
						if (nalLen > maxPacketSize)
							largePacket = true;

						offset += nalLen;
						if (offset >= len)
							break;
					}

					singleLen += 1; // add 1 byte h264 packet type

					// Separate packets are used when a unit needs fragmenting, there is only one
					// unit, or the aggregate would not fit. For example, units of 600 and 700 need
					// 2+600+2+700+1 = 1305, which fits in one aggregate; with 800 instead of 700
					// it is 1405, so they are sent separately.
					if (largePacket || singleCnt <= 1 || singleLen > maxPacketSize) // send set of single rtp packets
					{
						int filesize;
						byte[] tmpBuffer;

						offset = 5;
						nalLen = 0;
						while (offset+nalLenSize <= len)
						{
							nalLen = BufferUtils.byteArrayToInt(buffer, offset, nalLenSize);
							offset += nalLenSize;
							if (nalLen <= 0 || (offset+nalLen) > len)
								break;

							//  whole nal unit fits into packet
							if (nalLen <= maxPacketSize)
							{
								// Single NAL unit packet: the unit bytes, header included, follow
								// the reserved 12 bytes.
								filesize = 12 + nalLen;
								tmpBuffer = new byte[filesize];
								addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));

								System.arraycopy(buffer, offset, tmpBuffer, 12, nalLen);
							}
							else	// fragment nal unit into multiple packets
							{
								int fragmentSize;
								int totalPos = 1;
								int pos = 0;

								byte fragHdr1 = buffer[offset];
								byte fragHdr2;
								while(totalPos < nalLen)
								{
									// Fixed-size fragments as on the unbalanced multi path; here
									// the end bit is set once totalPos+fragmentSize reaches or
									// passes nalLen.
									fragmentSize = maxPacketSize - 2;
									if ((totalPos+fragmentSize) > nalLen)
										fragmentSize = nalLen - totalPos;

									filesize = 14+fragmentSize;
									tmpBuffer = new byte[filesize];
									addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));

									// add fragmentation data
									tmpBuffer[12] = (byte) ((fragHdr1 & 0xe0) + 28);
									fragHdr2 = (byte) ((pos == 0 ? 0x80 : 0) + ((totalPos + fragmentSize >= nalLen) ? 0x40 : 0) + (fragHdr1 & 0x1f));
									tmpBuffer[13] = fragHdr2;

									System.arraycopy(buffer, offset+totalPos, tmpBuffer, 14, fragmentSize);
									pos++;
									totalPos += fragmentSize;
								}
							}

							offset += nalLen;
							if (offset >= len)
								break;
						}
					}
					else // send a single rtp packet
					{
						// The second pass uses the same stop rules as the first, so singleLen
						// exactly fills this buffer.
						int filesize = 12 + singleLen;
						byte[] tmpBuffer = new byte[filesize];
						addPendingBlock(new PendingBlock(tmpBuffer, filesize, timecode));

						int pos = 0;

						// Type-24 aggregate marker, followed by length-prefixed units.
						tmpBuffer[12 + pos++] = 24;

						offset = 5;
						while (offset+nalLenSize <= len)
						{
							nalLen = BufferUtils.byteArrayToInt(buffer, offset, nalLenSize);
							offset += nalLenSize;
							if (nalLen <= 0 || (offset+nalLen) > len)
								break;

							// Put the size of the NAL unit
							BufferUtils.intToByteArray(nalLen, tmpBuffer, 12+pos, 2);
							pos += 2;

							System.arraycopy(buffer, offset, tmpBuffer, 12+pos, nalLen);
							pos += nalLen;

							offset += nalLen;
							if (offset >= len)
								break;
						}
					}

					// All queued blocks for this packet are written under the track's payload
					// type.
					cnt += writePendingBlocks(os, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence("", -44 - 28) + e.toString());
			e.printStackTrace();
		}

		return cnt;
	}

}
