/*
 * Feeds a live stream from a Cupertino live packetizer's repeater items, written to an output
 * stream as RTMP-style chunked messages. init records the packetizer and repeater names and checks
 * whether the repeater is a packetizer in the application. The first play call locks the repeater
 * streams if so, and close unlocks them. Each play call looks up the packetizer and fetches items
 * newer than lastSequence, adding a leading message when the packetizer id has changed.
 * sendRepeaterItems serializes each item and hands it to packetOutput. packetOutput writes a
 * message header, then splits the item's header and data bytes into pieces of at most
 * sendChunkSize, each piece after the first led by a short continuation header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	/**
	 * Class used as the logger key for errors from play, sendRepeaterItems and packetOutput.
	 */
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> selfClass = CupertinoStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request from next; -1 asks from the beginning. It is reset whenever the
	 * packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for building message headers. It only grows with sendChunkSize and must hold
	 * at least 12 bytes, since header bytes up to index 11 are written.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer read on the previous call. The starting value of -1 makes the first
	 * successful lookup count as a change.
	 */
	private int lastPacketizerId = -1;

	private boolean hasPacketizer = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterIsLive = false;
	private IApplicationInstance appInstance = null;

	private boolean firstPlay = true;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();

		appInstance = streams.getAppInstance();
		// Checked once at init. A repeater packetizer added later does not cause the stream lock
		// to be taken.
		repeaterIsLive = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		// Unlocking happens on every close, including when play never took the lock.
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}

	/**
	 * Grows the buffer only. A size of 4096 followed by a request for 128 keeps the 4096-byte
	 * array.
	 */
	protected void checkWorkBuffer(int sendSize)
	{
		boolean allocate = false;
		if (workBuffer == null)
		{
			allocate = true;
		}
		else if (workBuffer.length < sendSize)
		{
			allocate = true;
		}
		if (allocate)
			workBuffer = new byte[sendSize];
	}

	/**
	 * This overload sends nothing and reports 0 bytes.
	 */
	public int play(IMediaStream iMediaStream, OutputStream rtmpStream, AMFObj amfObj_audio, AMFObj amfObj_video, AMFObj amfObj_data, long[] outStats)
	{
		return 0;
	}

	public int play(OutputStream rtmpStream, AMFObj amfObj_audio, AMFObj amfObj_video, AMFObj amfObj_data, long[] outStats)
	{

		int bytesOut = 0;

		// lock the repeater streams once, on the first call
		if (firstPlay)
		{
			// firstPlay is cleared even when no lock is taken, so locking is never attempted again
			// on later calls.
			if (repeaterIsLive)
			{
				String streamName = stream.getName();
				String mcastStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockOwner = Base64.subSequence("", 231 / 48);
				streamLock.lockRepeaterStreams(mcastStreamName, appInstance, packetizerName, repeaterName, lockOwner);
			}
			firstPlay = false;
		}

		// The chunk size is re-read on each call, so a change on the client applies to the next
		// batch. The cast requires the stream's client to be a Client.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();

			ILiveStreamPacketizer isp = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);

			// make sure we have a packetizer
			if (isp == null)
			{
				// Without a packetizer nothing is sent and the call returns 0. Later calls retry
				// the lookup.
				if (hasPacketizer)
				{
					hasPacketizer = false;
				}
			}
			// make sure this is what we expect
			else if (isp instanceof LiveStreamPacketizerCupertino)
			{
				hasPacketizer = true;
				// get repeater messages from packetizer
				List<CupertinoRepeaterHolder> msgs = new ArrayList<CupertinoRepeaterHolder>();
				int streamPacketizerId = ((LiveStreamPacketizerCupertino) isp).getLiveStreamPacketizerId();

				// A new packetizer id means earlier sequences no longer apply, so the position
				// restarts. One of two repeater messages goes first, chosen by whether the
				// previous id was positive.
				if (lastPacketizerId != streamPacketizerId)
				{
					lastSequence = -1;
					msgs.add(CupertinoRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? FileChunk.concat(858 / 174, "") : FileChunk.concat(15 * 61, "")));

				}
				lastPacketizerId = streamPacketizerId;
				((LiveStreamPacketizerCupertino) isp).getRepeaterItems(msgs, lastSequence);

				int mSize = msgs.size();
				// After sending, the next request starts one past the last item's sequence. If the
				// last item has sequence 41, the next call asks from 42.
				if (mSize > 0)
				{
					bytesOut += sendRepeaterItems(msgs, rtmpStream, amfObj_audio, amfObj_video, amfObj_data, outStats);
					// update sequencer id
					lastSequence = msgs.get(mSize - 1).getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the call returns the bytes counted before it was
			// thrown.
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.concat(31 * 21, "") + e.toString());
		}
		return bytesOut;
	}

	public boolean play(IMediaStream iMediaStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Every item is written on videoObj's channel with its timecode state. Items whose
	 * serialization is null are skipped. The first exception stops the remaining items.
	 */
	private final int sendRepeaterItems(List<CupertinoRepeaterHolder> items, OutputStream rtmpStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] outStats)
	{
		int bytesSent = 0;
		try
		{
			for (CupertinoRepeaterHolder rh : items)
			{

				CupertinoRepeaterHolderSerialized cmsg = rh.serialize();

				if (cmsg == null)
					continue;

				packetOutput(rtmpStream, cmsg.getHeader(), cmsg.getHoffset(), cmsg.getHlen(), cmsg.getData(), cmsg.getDoffset(), cmsg.getDlen(), cmsg.getTimecode(), cmsg.getType(), videoObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence("", 209 / 35) + e.toString());
		}

		return bytesSent;
	}

	public int packetOutput(OutputStream rtmpStream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long iTime, int type, AMFObj amfObj, byte[] buffer, int sendChunkSize)
	{

		int bytesOut = 0;
		try
		{
			int dataChannel = amfObj.getId();
			// Message stream id written into header bytes 8 to 11 in little-endian order.
			int payloadChannel = 1;

			int payloadLength = hlen + dlen;

			// see if anything has been sent on this channel yet
			boolean isFirst = amfObj.isNew();
			IFasterByteArrayWriteReference fastWriter = null;
			if (rtmpStream instanceof IFasterByteArrayWriteReference)
				fastWriter = (IFasterByteArrayWriteReference) rtmpStream;

			long abstc = 0;
			// The timecode is sent as a delta from the channel's last absolute time, unless this
			// is the channel's first message or time went backwards. Previous 5000 and iTime 5040
			// give 40; iTime 4000 is sent as 4000.
			if (!isFirst)
				isFirst = iTime < amfObj.getAbsTimecode();
			abstc = isFirst ? iTime : iTime - amfObj.getAbsTimecode();
			amfObj.setAbsTimecodeLong(iTime);
			boolean mustSendFullHeader = isFirst;
			amfObj.setNew(false);

			// build the header: channel number, then stream id, length, type and timecode
			int headerType = 1;
			// Header layout: byte 0 holds the channel and format bits, bytes 1 to 3 the timecode,
			// bytes 4 to 6 the length, byte 7 the type, and bytes 8 to 11 the stream id.
			buffer[0] = (byte) (dataChannel & 0xff);

			// send the stream id (if first or changed)
			if (mustSendFullHeader || amfObj.getSrc() != payloadChannel)
			{
				buffer[8] = (byte) (payloadChannel & 0xff);
				buffer[9] = (byte) ((payloadChannel >> 8) & 0xff);
				buffer[10] = (byte) ((payloadChannel >> 16) & 0xff);
				buffer[11] = (byte) ((payloadChannel >> 24) & 0xff);
				amfObj.setSrc(payloadChannel);
				headerType += 4;
				mustSendFullHeader = true;
			}

			if (mustSendFullHeader || amfObj.getSize() != payloadLength)
			{
			}

			// Length is 24-bit big-endian. A payload of 300 bytes is written as 00 01 2C.
			buffer[4] = (byte) ((payloadLength >> 16) & 0xff);
			buffer[5] = (byte) ((payloadLength >> 8) & 0xff);
			buffer[6] = (byte) ((payloadLength) & 0xff);
			buffer[7] = (byte) (type & 0xff);
			amfObj.setSize(payloadLength);
			amfObj.setType(type);
			headerType += 4;

			boolean sentAbsoluteTimecode = false;
			boolean sendTimecode = true;

			// send timecode if needed
			if (sendTimecode || amfObj.getTimecode() != abstc || amfObj.isLastSentAbsTimecode())
			{

				// Only the low 24 bits of the timecode are written, and an all-ones result is
				// written as 0. For example, 0x1000005 becomes 0x000005.
				long dataTimecode = abstc & 0x00FFFFFFL;
				if (dataTimecode == 0x00FFFFFFL)
					dataTimecode = 0L;

				buffer[1] = (byte) (dataTimecode >> 16 & 0xFFL);
				buffer[2] = (byte) (dataTimecode >> 8 & 0xFFL);
				buffer[3] = (byte) (dataTimecode & 0xFFL);
				// The stored timecode is 0 after a first message and the delta otherwise.
				amfObj.setTimecode(isFirst ? 0 : abstc);
				headerType += 3;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String dbgmsg = FileChunk.concat(-34 - 47, "") + headerType;
				if (headerType <= 4)
					WMSLoggerFactory.getLogger(null).error(dbgmsg);
				else
					WMSLoggerFactory.getLogger(null).info(dbgmsg);
			}

			amfObj.setLastSentAbsTimecode(isFirst);

			// set the channel to write to
			if (dataChannel >= 64)
			{
				// encode the channel number needed
				int chnl = dataChannel - 64;
				int chnlSize = chnl > 255 ? 3 : 2;
				byte[] bc = new byte[chnlSize];
				switch (headerType)
				{
				case 1: // 1 byte
					bc[0] = (byte) ((0xC0 | chnlSize - 2));
					break;
				case 4: // 4 byte
					bc[0] = (byte) ((0x80 | chnlSize - 2));
					break;
				case 8: // 8 byte
					bc[0] = (byte) ((0x40 | chnlSize - 2));
					break;
				case 12: // 12 byte
					bc[0] = (byte) ((0x00 | chnlSize - 2));
					break;
				default:
					break;
				}

				bc[1] = (byte) (chnl & 0xFF);
				if (chnlSize == 3)
					bc[2] = (byte) ((chnl >> 8) & 0xFF);

				if (fastWriter != null)
				{
					fastWriter.write(bc, 0, bc.length, true);
					byte[] tbuffer = new byte[headerType - 1];
					System.arraycopy(buffer, 1, tbuffer, 0, headerType - 1);
					fastWriter.write(tbuffer, 0, tbuffer.length, true);
				}
				else
				{
					rtmpStream.write(bc, 0, bc.length);
					rtmpStream.write(buffer, 1, headerType - 1);
				}

				// Counts the multi-byte basic header plus the header bytes that follow byte 0 of
				// buffer.
				bytesOut += headerType + chnlSize - 1;
			}
			else
			{
				// Smaller channels keep the channel number in byte 0 and add the format bits to
				// it. A 12-byte header leaves those bits at zero.
				switch (headerType)
				{
				case 1: // 1 byte
					buffer[0] |= (byte) 0xC0;
					break;
				case 4: // 4 byte
					buffer[0] |= (byte) 0x80;
					break;
				case 8: // 8 byte
					buffer[0] |= (byte) 0x40;
					break;
				default: // 12 byte
					break;
				}

				if (fastWriter != null)
				{
					byte[] tbuffer = new byte[headerType];
					System.arraycopy(buffer, 0, tbuffer, 0, headerType);
					fastWriter.write(tbuffer, 0, tbuffer.length, true);

				}
				else
					rtmpStream.write(buffer, 0, headerType);

				bytesOut += headerType;
			}

			if (sentAbsoluteTimecode)
			{
				long tmpTimecode = abstc;
				buffer[0] = (byte) (tmpTimecode >> 24 & 0xFFL);
				buffer[1] = (byte) (tmpTimecode >> 16 & 0xFFL);
				buffer[2] = (byte) (tmpTimecode >> 8 & 0xFFL);
				buffer[3] = (byte) (tmpTimecode & 0xFFL);

				if (fastWriter != null)
				{
					byte[] tbuffer = new byte[4];
					System.arraycopy(buffer, 0, tbuffer, 0, 4);
					fastWriter.write(tbuffer, 0, tbuffer.length, true);
				}
				else
					rtmpStream.write(buffer, 0, 4);
				bytesOut = 4;
			}

			// if we have data to send
			if (payloadLength > 0)
			{
				// Each pass writes at most chunkSize bytes, header bytes before data bytes. With
				// hlen 5, dlen 300 and chunkSize 128, the pieces are 5+123, then 128, then 49,
				// with a continuation header before the second and third. chunkSize must be
				// positive or the loop makes no progress.
				int attachedBytes = hlen + dlen;
				int headBytesSent = 0;
				int bodyBytesSent = 0;
				int chunkSize = sendChunkSize;
				// send header and body bytes in chunks of at most chunkSize
				do
				{
					// if we have already sent part
					if (headBytesSent + bodyBytesSent > 0)
					{
						// see if we need to write bytes as channels
						if (dataChannel >= 64)
						{
							// encode the channel number needed
							int chnl = dataChannel - 64;
							int chnlSize = chnl > 255 ? 3 : 2;
							buffer[0] = (byte) (0xC0 | chnlSize - 2);
							buffer[1] = (byte) (chnl & 0xFF);
							if (chnlSize == 3)
								buffer[2] = (byte) ((chnl >> 8) & 0xFF);

							if (fastWriter != null)
							{
								byte[] tbuffer = new byte[chnlSize];
								System.arraycopy(buffer, 0, tbuffer, 0, chnlSize);
								fastWriter.write(tbuffer, 0, tbuffer.length, true);
							}
							else
								rtmpStream.write(buffer, 0, chnlSize);

							bytesOut += chnlSize;
						}
						else
						{
							// A continuation header for a small channel is one byte: format bits
							// 11 plus the channel number.
							buffer[0] = (byte) (0xFF & dataChannel | 0xC0);

							if (fastWriter != null)
							{
								byte[] tbuffer = new byte[1];
								System.arraycopy(buffer, 0, tbuffer, 0, 1);
								fastWriter.write(tbuffer, 0, tbuffer.length, true);

							}
							else
								rtmpStream.write(buffer, 0, 1);

							bytesOut++;
						}

						// do we have an absolute timecode after first header
						if (sentAbsoluteTimecode)
						{
							long tmpTimecode = abstc;
							buffer[0] = (byte) (tmpTimecode >> 24 & 0xFFL);
							buffer[1] = (byte) (tmpTimecode >> 16 & 0xFFL);
							buffer[2] = (byte) (tmpTimecode >> 8 & 0xFFL);
							buffer[3] = (byte) (tmpTimecode & 0xFFL);

							if (fastWriter != null)
							{
								byte[] tbuffer = new byte[4];
								System.arraycopy(buffer, 0, tbuffer, 0, 4);
								fastWriter.write(tbuffer, 0, tbuffer.length, true);
							}
							else
								rtmpStream.write(buffer, 0, 4);

							bytesOut = 4;
						}
					}

					int targetChunkSize = chunkSize;

					// make sure do not send too much
					if (targetChunkSize > (attachedBytes - (headBytesSent + bodyBytesSent)))
						targetChunkSize = (attachedBytes - (headBytesSent + bodyBytesSent));

					// Header bytes are used up first. Whatever remains of this piece's budget then
					// goes to data bytes.
					if (targetChunkSize > 0)
					{
						if (headBytesSent < hlen)
						{
							int bytesThisTime = targetChunkSize;
							if (bytesThisTime > (hlen - headBytesSent))
								bytesThisTime = (hlen - headBytesSent);

							if (fastWriter != null)
								fastWriter.write(header, hoffset + headBytesSent, bytesThisTime, true);
							else
								rtmpStream.write(header, hoffset + headBytesSent, bytesThisTime);

							headBytesSent += bytesThisTime;
							bytesOut += bytesThisTime;
							targetChunkSize -= bytesThisTime;
						}

						if (targetChunkSize > 0)
						{
							if (bodyBytesSent < dlen)
							{
								int bytesThisTime = targetChunkSize;
								if (bytesThisTime > (dlen - bodyBytesSent))
									bytesThisTime = (dlen - bodyBytesSent);

								if (fastWriter != null)
									fastWriter.write(data, doffset + bodyBytesSent, bytesThisTime, true);
								else
									rtmpStream.write(data, doffset + bodyBytesSent, bytesThisTime);

								bodyBytesSent += bytesThisTime;
								bytesOut += bytesThisTime;
								targetChunkSize -= bytesThisTime;
							}
						}
					}

				}
				while ((headBytesSent + bodyBytesSent) < attachedBytes);
			}

		}
		catch (Exception e)
		{
			// The error is logged and its stack trace printed. The return value covers only bytes
			// counted before the failure.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence("", 58 + 38) + e.toString());
			e.printStackTrace();
		}
		return bytesOut;
	}
}
