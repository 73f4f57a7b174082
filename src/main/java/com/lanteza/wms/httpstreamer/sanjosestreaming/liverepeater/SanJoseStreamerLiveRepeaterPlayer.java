/*
 * Relays a live stream from a local LiveStreamPacketizerSanJose to a client output stream, framing
 * each packetizer item as chunked messages (format bits in the top two bits of the first byte, as
 * in RTMP). init records the packetizer and repeater names and the application instance; the first
 * play call locks the repeater streams, and close unlocks them. On each play call the player sizes
 * its work buffer to the client's send chunk size and fetches items newer than lastSequence. Those
 * items go through sendRepeaterItems to packetOutput, and lastSequence then moves past the last
 * item sent. A change of packetizer id resets the sequence and queues a marker message ahead of
 * the items.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Holds -1 until the first batch is sent, and is set back to -1 whenever the packetizer id
	 * changes, so the next fetch starts afresh.
	 */
	private long lastSequence = -1;

	/**
	 * Scratch header buffer shared by every packetOutput call; it grows with the chunk size and
	 * never shrinks.
	 */
	private byte[] workBuffer = null;
	private int chunkSize = 0;

	private int lastPacketizerId = -1;
	private boolean packetizerFound = true;

	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	private boolean appHasPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	@Override
	public void init(IMediaStream mediaStream, MediaStreamMap targets)
	{
		super.init(mediaStream, targets);

		this.mediaStream = mediaStream;
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
		repeaterName = this.mediaStream.getLiveStreamRepeater();
		
		appInstance = targets.getAppInstance();
		// The check uses the repeater name, not the packetizer name, and decides whether the first
		// play call takes the stream lock.
		appHasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		// The lock taken in play is released before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);		
		super.close();
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small. packetOutput writes up to index
	 * 11, so this relies on chunkSize being at least 12.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean bAlloc = false;

		if (workBuffer == null)
		{
			bAlloc = true;
		}
		else if (workBuffer.length < chunkSize)
		{
			bAlloc = true;
		}

		if (bAlloc)
			workBuffer = new byte[chunkSize];
	}

	/**
	 * This overload sends nothing and reports zero.
	 */
	public int play(IMediaStream iNull, OutputStream outputStream, AMFObj amfObj, AMFObj amfObj0, AMFObj amfObj1, long[] counter)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj amfObj, AMFObj amfObj0, AMFObj amfObj1, long[] counter)
	{
		int count = 0;

		// The lock is attempted once per player, on the first call only, and only when the
		// application has the packetizer.
		if(firstPlay)
		{
			if(appHasPacketizer)
			{
				String streamName = mediaStream.getName();
				String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String streamExt = FileChunk.concat(32 - -40, "");

				streamLock.lockRepeaterStreams(mappedStreamName, appInstance, packetizerName, repeaterName, streamExt);
			}

			firstPlay = false;
		}
		
		// The chunk size is re-read on every call, so a changed client chunk size takes effect on
		// the next batch.
		chunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		
		this.checkWorkBuffer(chunkSize);
	
		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// With no packetizer, or with one of another type, nothing is sent and zero is
			// returned.
			if (liveStreamPacketizer == null)
			{
				if (packetizerFound)
					packetizerFound = false;
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				packetizerFound = true;

				List<SanJoseRepeaterHolder> repeaterItemList = new ArrayList<SanJoseRepeaterHolder>();

				int currentPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// lastPacketizerId starts at -1, so the first call always takes this branch. The
				// marker text differs depending on whether a positive id was seen before.
				if (lastPacketizerId != currentPacketizerId)
				{
					lastSequence = -1;

					String chunkStr = Base64.subSequence("", -58 - -49);
					if (lastPacketizerId > 0)
						chunkStr = FileChunk.concat(29 - -8, "");
			
					repeaterItemList.add(SanJoseRepeaterHolder.createRepeaterMessage(chunkStr));
				}

				lastPacketizerId = currentPacketizerId;

				((LiveStreamPacketizerSanJose)liveStreamPacketizer).getRepeaterItemsSanJose(repeaterItemList, lastSequence);
	
				int count1 = repeaterItemList.size();
				if (count1 > 0)
				{
					count += sendRepeaterItems(repeaterItemList, outputStream, amfObj, amfObj0, amfObj1, counter);

					// The next fetch starts after the last item delivered: if the last item has
					// sequence 41, lastSequence becomes 42.
					lastSequence = repeaterItemList.get(count1 - 1).getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and the count gathered so far is still returned.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(52 - -64, "") + e.toString());
		}
		
		return count;
	}

	public boolean play(IMediaStream mediaStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> repeaterItems, OutputStream out, AMFObj amfObj, AMFObj amfObj0, AMFObj amfObj1, long[] counter)
	{
		int count = 0;

		try
		{
			for (SanJoseRepeaterHolder item : repeaterItems)
			{
				// Items that serialize to null are skipped. The rest share amfObj0 as chunk-stream
				// state and workBuffer as scratch.
				SanJoseRepeaterHolderSerialized holderSer = item.serialize();
				if (holderSer == null)
				{
					continue;	
				}

				packetOutput(out, holderSer.getHeader(), holderSer.getHoffset(), holderSer.getHlen(), holderSer.getData(), holderSer.getDoffset(), holderSer.getDlen(), holderSer.getTimecode(), holderSer.getType(), amfObj0, workBuffer, chunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(1041 / 182, "") + e.toString());
		}

		return count;
	}

	public int packetOutput(OutputStream outputStream, byte[] hdr, int hoff, int hlen, byte[] buf, int off, int len, long timecode, int type, AMFObj amfObj, byte[] sendBuf, int chunkSize)
	{
		int written = 0;

		try
		{
			int channelId = amfObj.getId();
			int mid = 1;
			int mlen = hlen + len;
			// A full header is used for a new stream state or when the timecode goes backwards,
			// and timedelta is then absolute. With a previous absolute 1000, timecode 1040 gives a
			// delta of 40, while 900 forces a full header with 900.
			boolean writeFullHeader = amfObj.isNew();

			IFasterByteArrayWriteReference fwref = null;
			if (outputStream instanceof IFasterByteArrayWriteReference)
				fwref = (IFasterByteArrayWriteReference)outputStream;

			if (!writeFullHeader)
				writeFullHeader = timecode < amfObj.getAbsTimecode();

			long timedelta = (writeFullHeader) ? timecode : timecode - amfObj.getAbsTimecode();

			amfObj.setAbsTimecodeLong(timecode);

			boolean writeMessageHeader = writeFullHeader;

			amfObj.setNew(false);

			int headerLen = 1;

			// sendBuf layout: byte 0 holds the channel and format, 1 to 3 the 24-bit timestamp, 4
			// to 6 the length, 7 the type, and 8 to 11 the little-endian stream id.
			sendBuf[0] = (byte)(0xff & channelId);

			// The stream id is written only with a message header or when it differs from the last
			// one sent, and it adds 4 bytes.
			if (writeMessageHeader || amfObj.getSrc() != mid)
			{
				sendBuf[8] = (byte)(0xff & mid);
				sendBuf[9] = (byte)(0xff & (mid >> 8));
				sendBuf[10] = (byte)(0xff & (mid >> 16));
				sendBuf[11] = (byte)(0xff & (mid >> 24));

				amfObj.setSrc(mid);
				headerLen += 4;
				writeMessageHeader = true;
			}

			if (writeMessageHeader || amfObj.getSize() != mlen)
			{
				
			}

			// Length and type are always written, adding 4 bytes.
			sendBuf[4] = (byte)(0xff & (mlen >> 16));
			sendBuf[5] = (byte)(0xff & (mlen >> 8));
			sendBuf[6] = (byte)(0xff & (mlen));
			sendBuf[7] = (byte)(type);

			amfObj.setSize(mlen);
			amfObj.setType(type);

			headerLen += 4;

			boolean writeDeltaTimeCode = true;
			boolean writeExtendedTC = false;

			// writeDeltaTimeCode is true, so the timestamp is always written; headerLen then ends
			// at 8, or at 12 when the stream id is included.
			if (writeDeltaTimeCode || amfObj.getTimecode() != timedelta || amfObj.isLastSentAbsTimecode())
			{
				long tdcdelta = timedelta;

				// Only the low 24 bits are sent, and a masked value of 0xffffff is sent as 0; a
				// delta of 0x1000005 goes out as 5.
				tdcdelta &= 0xffffff;
				if (tdcdelta == 0xffffff)
				{
					tdcdelta = 0;
				}

				sendBuf[1] = (byte)(0xff & (tdcdelta >> 16));
				sendBuf[2] = (byte)(0xff & (tdcdelta >> 8));
				sendBuf[3] = (byte)(0xff & (tdcdelta));

				// set the time delta for future packets
				amfObj.setTimecode((writeFullHeader) ? 0 : timedelta);

				headerLen += 3;
				writeDeltaTimeCode = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String message = Base64.subSequence("", 70 + 68) + headerLen;
				if (headerLen <= 4)
					WMSLoggerFactory.getLogger(null).error(message);
				else
					WMSLoggerFactory.getLogger(null).info(message);
			}

			amfObj.setLastSentAbsTimecode(writeFullHeader);

			// Channel ids of 64 and above use a multi-byte basic header carrying channelId - 64,
			// in 2 bytes, or in 3 when that exceeds 255 (low byte, then high byte). Channel 70
			// with headerLen 8 gives bytes 64 and 6.
			if (channelId >= 64)
			{
				int cid = channelId - 64;
				int ilen = 2;
				if (cid > 255)
					ilen++;
				byte[] tbuf = new byte[ilen];

				// set the format and write the channelId
				switch (headerLen)
				{
					case 1:
						tbuf[0] = (byte)(192 + (ilen - 2));
						break;
					case 4:
						tbuf[0] = (byte)(128 + (ilen - 2));
						break;
					case 8:
						tbuf[0] = (byte)(64 + (ilen - 2));
						break;
					case 12:
						tbuf[0] = (byte)(0 + (ilen - 2));
						break;
				}
				tbuf[1] = (byte)(0xff & cid);
				if (ilen == 3)
					tbuf[2] = (byte)(0xff & (cid >> 8));

				if (fwref != null)
				{
					// A fresh copy is passed instead of sendBuf, which is rewritten later in this
					// call.
					fwref.write(tbuf, 0, ilen, true);
					byte[] pbuf = new byte[headerLen - 1];
					System.arraycopy(sendBuf, 1, pbuf, 0, headerLen - 1);
					fwref.write(pbuf, 0, pbuf.length, true);
				}
				else
				{
					outputStream.write(tbuf, 0, ilen);
					outputStream.write(sendBuf, 1, (headerLen - 1));
				}

				// The one-byte basic header inside headerLen is replaced by the ilen-byte one,
				// hence ilen - 1.
				written += headerLen + ilen - 1;

			}
			else
			{
				// set the format and write the channelId
				switch (headerLen)
				{
					case 1:
						sendBuf[0] |= 0xc0;
						break;
					case 4:
						sendBuf[0] |= 0x80;
						break;
					case 8:
						sendBuf[0] |= 0x40;
						break;
				}

				if (fwref != null)
				{
					byte[] tbuf = new byte[headerLen];
					System.arraycopy(sendBuf, 0, tbuf, 0, headerLen);
					fwref.write(tbuf, 0, tbuf.length, true);
				}
				else
				{
					outputStream.write(sendBuf, 0, headerLen);
				}
				written += headerLen;
			}

			if (writeExtendedTC)
			{
				sendBuf[0] = (byte)(0xff & (timedelta >> 24));
				sendBuf[1] = (byte)(0xff & (timedelta >> 16));
				sendBuf[2] = (byte)(0xff & (timedelta >> 8));
				sendBuf[3] = (byte)(0xff & (timedelta));

				if (fwref != null)
				{
					byte[] tbuf = new byte[4];
					System.arraycopy(sendBuf, 0, tbuf, 0, 4);
					fwref.write(tbuf, 0, tbuf.length, true);
				}
				else
				{
					outputStream.write(sendBuf, 0, 4);
				}

				written = 4;
			}

			// Header bytes, then data bytes, are sent in pieces of at most chunkSize. Each piece
			// after the first is preceded by a format-3 basic header. With hlen 10, len 300 and
			// chunkSize 128, the pieces are 10 header plus 118 data, then 128 data, then 54 data.
			if (mlen > 0)
			{
				int foffsize = hlen + len;
				int lhbytes = 0;
				int lbdbytes = 0;
				do
				{
					if (lhbytes + lbdbytes > 0)
					{

						if (channelId >= 64)
						{
							int cid = channelId - 64;
							int ilen = 2;
							if (cid > 255)
								ilen++;
							// 192 sets format 3, a continuation chunk that reuses the previous
							// header.
							sendBuf[0] = (byte)(192 + (ilen - 2));
							sendBuf[1] = (byte)(0xff & cid);
							if (ilen == 3)
								sendBuf[2] = (byte)(0xff & (cid >> 8));

							if (fwref != null)
							{
								byte[] tbuf = new byte[ilen];
								System.arraycopy(sendBuf, 0, tbuf, 0, ilen);
								fwref.write(tbuf, 0, tbuf.length, true);
							}
							else
							{
								outputStream.write(sendBuf, 0, (ilen));
							}
							written += ilen;

						}
						else
						{
							sendBuf[0] = (byte)(0xff & channelId);
							sendBuf[0] |= 0xc0;

							if (fwref != null)
							{
								byte[] tbuf = new byte[1];
								System.arraycopy(sendBuf, 0, tbuf, 0, 1);
								fwref.write(tbuf, 0, tbuf.length, true);
							}
							else
							{
								outputStream.write(sendBuf, 0, (1));
							}
							written++;
						}

						if (writeExtendedTC)
						{
							sendBuf[0] = (byte)(0xff & (timedelta >> 24));
							sendBuf[1] = (byte)(0xff & (timedelta >> 16));
							sendBuf[2] = (byte)(0xff & (timedelta >> 8));
							sendBuf[3] = (byte)(0xff & (timedelta));

							if (fwref != null)
							{
								byte[] tbuf = new byte[4];
								System.arraycopy(sendBuf, 0, tbuf, 0, 4);
								fwref.write(tbuf, 0, tbuf.length, true);
							}
							else
							{
								outputStream.write(sendBuf, 0, 4);
							}
							written = 4;
						}
					}

					// Each piece is capped at chunkSize or the bytes remaining, whichever is
					// smaller.
					int lbytes = chunkSize;
					if (lbytes > foffsize - (lhbytes + lbdbytes))
						lbytes = foffsize - (lhbytes + lbdbytes);

					if (lbytes > 0 && lhbytes < hlen)
					{
						int hbytes = lbytes;
						if (hbytes > hlen - lhbytes)
							hbytes = hlen - lhbytes;
						if (fwref != null)
						{
							fwref.write(hdr, hoff + lhbytes, hbytes, true);
						}
						else
						{
							outputStream.write(hdr, hoff + lhbytes, hbytes);
						}
						lhbytes += hbytes;
						lbytes -= hbytes;

						written += hbytes;
					}
					if (lbytes > 0 && lbdbytes < len)
					{
						int dbytes = lbytes;
						if (dbytes > len - lbdbytes)
							dbytes = len - lbdbytes;
						if (fwref != null)
						{
							fwref.write(buf, off + lbdbytes, dbytes, true);
						}
						else
						{
							outputStream.write(buf, off + lbdbytes, dbytes);
						}
						lbdbytes += dbytes;
						lbytes -= dbytes;

						written += dbytes;
					}
				}
				while (lhbytes + lbdbytes < foffsize);
			}
		}
		catch (Exception e)
		{
			// On failure the count of bytes written before the error is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 17 * 49) + e.toString());
			e.printStackTrace();
		}

		return written;
	}

}
