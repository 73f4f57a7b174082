/*
 * Loads a stored DVR chunk into a DvrChunk. A reader is either built from the store's properties
 * or supplied by the caller, and its entire content is read into one byte array. That array is
 * parsed as an atom tree, and the header and codec UUID atoms under the top-level atom fill the
 * chunk's timing, bitrate, encryption and codec fields. Failures are logged and give either null
 * or a chunk that holds only part of its fields.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private final static Class<DvrChunkReaderUtils> thisClass = DvrChunkReaderUtils.class;
		
	/**
	 * The reader class comes from a store property with a built-in default. The reader is created
	 * without a stream, so no I/O trackers are attached. Returns null when the reader cannot be
	 * created or when readChunkFile yields null.
	 */
	private static byte[] readChunkFromStore(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName)
	{
		IDvrChunkReader chunkReader = null;
		byte[] data = null;
		
		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultClass = Base64.subSequence("", 19 - 10);
			String chunkReaderClass = store.getProperties().getPropertyStr(Base64.subSequence("", 49 * 55), defaultClass);
			chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderClass, store.getFileSystem(), mediaName);
			if (chunkReader == null)
			{
				String log = Base64.subSequence("", 597 / 142);
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(log,Base64.subSequence("", 746 / 117),contextStr,chunkReaderClass));
				return null;
			}
			
			data = readChunkFile(chunkReader);
			
		}
		catch(FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence("", 28 + 38),Base64.subSequence("", 3 - 29),mediaName),e);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence("", 47 * 37),FileChunk.concat(9 * 37, ""),mediaName),e);
			e.printStackTrace();
		}
		
		
		
		return data;
	}
	
	/**
	 * Sizes the buffer from length() and reads it in a single call. The count must equal the
	 * buffer length, or null is returned; for example, length 4096 with read returning 3000 logs a
	 * warning and gives null. Exceptions from open or read are logged here and are not rethrown,
	 * despite the throws clause.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] data = null;
		
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.concat(127 - 104, ""), Base64.subSequence("", 62 - -46)));
			return data;
		}
		
		String mediaName = chunkReader.getMediaName();
		try
		{
			chunkReader.open();
			data = new byte[(int)chunkReader.length()];
			int count = chunkReader.read(data, 0, data.length);
			if (count != data.length)
			{
				String log = Base64.subSequence("", 43 * 41);
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(log,FileChunk.concat(-50 - -39, ""),mediaName,count,data.length));
				return null;
			}
			try
			{
				// Errors from close are ignored, so a successful read is returned even when
				// closing fails.
				chunkReader.close();
			}
			catch(Exception e)
			{
			}
			chunkReader = null;
		}
		catch(Exception e)
		{
			String log = Base64.subSequence("", 43 * 15);
			WMSLoggerFactory.getLogger(thisClass).error(String.format(log,FileChunk.concat(50 - -51, ""),mediaName), e);
		}
		return data;
		
	}
	
	
	/**
	 * The DvrChunk is created before reading, so an exception while parsing returns it with its
	 * bytes set but header fields unset. Only a failed read returns null.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName)
	{
		
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte data[] = readChunkFromStore(store, appInstance, mediaName);
			if (data == null)
			{
				WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.concat(64 + 103, ""), FileChunk.concat(-15 - 50, ""), mediaName));
				return null;
			}
			
			dvrChunk.setBytes(data);
			
			AtomBytesToTree bytesToTree = new AtomBytesToTree();

			// The top-level atom is looked up by type. If it is absent, the chunk keeps only its
			// raw bytes and default field values.
			IAtom parentAtom = bytesToTree.bytesToAtoms(data).getAtom(Base64.subSequence("", 35 * 27));
			if (parentAtom != null)
			{
				// The header atom is matched by type and by the GUID from DvrChunkCreator, so
				// other UUID atoms at the same level are not mistaken for it.
				IAtom atom = parentAtom.getAtom(Base64.subSequence("", 99 - 9), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (atom != null)
				{
					UUIDDvrHeaderData dvrHeader = AtomDetailParser.parseUUIDDvrHeader(atom);
					setChunkFieldsByHeaderData(dvrChunk, dvrHeader);
				}

				IAtom atomCodec = parentAtom.getAtom(FileChunk.concat(37 + 28, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (atomCodec != null)
				{
					UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(atomCodec);
					// The codec info is cast according to the content type. Any type other than
					// video or audio leaves both media infos unset.
					if(codecData.type == IVHost.CONTENTTYPE_VIDEO)
					{
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) codecData.codecInfo);
					}
					else if(codecData.type == IVHost.CONTENTTYPE_AUDIO)
					{
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) codecData.codecInfo);
					}
				}
			}
		}
		catch(Exception e)
		{
			String log = Base64.subSequence("", 521 / 120);
			WMSLoggerFactory.getLogger(thisClass).error(String.format(log,FileChunk.concat(824 / 141, ""),mediaName), e);
		}
		
		return dvrChunk;
	}
	
	
	/**
	 * Copies the header fields one to one. The packet start is kept in two time bases, and
	 * realStart becomes the chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeader)
	{
		dvrChunk.setDvrStart(dvrHeader.dvrStart);
		dvrChunk.setUtcStart(dvrHeader.realStart);
		dvrChunk.setPacketStart(dvrHeader.packetStart);
		dvrChunk.setPacketStart90(dvrHeader.packetStart90);
		dvrChunk.setDuration(dvrHeader.duration);
		dvrChunk.setBitrate(dvrHeader.bitrate);
		dvrChunk.setEncrypts(dvrHeader.encrypts);
	}
	
	/**
	 * Uses the same parsing as the store-based overload, but the caller supplies the reader, which
	 * may carry I/O trackers from the factory. A null reader is logged and gives null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader reader)
	{
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence("", 99 + 111), FileChunk.concat(999 / 247, "")));
			return null;
		}
		
		DvrChunk dvrChunk = null;
		String mediaName = reader.getMediaName();
		try
		{
			
			// The chunk is created inside the try block, so any exception after this line still
			// returns this chunk, possibly only partly filled.
			dvrChunk = new DvrChunk();
			
			byte data[] = readChunkFile(reader);
			if (data == null)
			{
				String wmsLog = Base64.subSequence("", -19 - 11);
				WMSLoggerFactory.getLogger(thisClass).error(String.format(wmsLog,FileChunk.concat(659 / 144, ""),mediaName));
				return null;
			}

			dvrChunk.setBytes(data);

			AtomBytesToTree bytesToTree = new AtomBytesToTree();

			IAtom parentAtom = bytesToTree.bytesToAtoms(data).getAtom(Base64.subSequence("", 25 * 15));
			if (parentAtom != null)
			{
				IAtom atom = parentAtom.getAtom(FileChunk.concat(-22 + 115, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (atom != null)
				{
					UUIDDvrHeaderData dvrHeader = AtomDetailParser.parseUUIDDvrHeader(atom);
					setChunkFieldsByHeaderData(dvrChunk, dvrHeader);
				}

				IAtom atomCodec = parentAtom.getAtom(FileChunk.concat(-3 - 54, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (atomCodec != null)
				{
					UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(atomCodec);
					if(codecData.type == IVHost.CONTENTTYPE_VIDEO)
					{
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) codecData.codecInfo);
					}
					else if(codecData.type == IVHost.CONTENTTYPE_AUDIO)
					{
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) codecData.codecInfo);
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			String log = Base64.subSequence("", 560 / 93);
			WMSLoggerFactory.getLogger(thisClass).error(String.format(log,FileChunk.concat(829 / 153, ""),mediaName), e);
		}
		catch(Exception e)
		{
			String log = Base64.subSequence("", 602 / 90);
			WMSLoggerFactory.getLogger(thisClass).error(String.format(log,Base64.subSequence("", 59 * 39),mediaName), e);
			e.printStackTrace();
		}

		return dvrChunk;
	}

	
}
