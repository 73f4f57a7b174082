/*
 * Static helpers for the live HLS packetizer. They hold the playlist tag and placeholder
 * templates, map stream modes to and from chunk file names, read chunk indexes back from names,
 * and load a stream's key file into a CupertinoEncInfo. They also encrypt a chunk's blocks with
 * that key and an IV built from the chunk index, and build duration, resolution and codec strings.
 * The key returned by getEncInfo feeds encryptChunk. The only mutable shared state is
 * initProvider, which limits provider registration to encryptChunk's first call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * encryptChunk clears this after its first attempt to add the provider, whether or not that
	 * attempt threw, so registration is not retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";

	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";

	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;
	
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;

	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	/**
	 * Braced names are placeholders; this form adds an explicit IV value to the key tag.
	 */
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";

	/**
	 * chunkFilenameToIndex reads back the number after the last underscore, so a media name may
	 * itself contain underscores, but the extension must come right after the index.
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER + BITRATEPLACEHOLDER + "_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?"+QUERYSTRPLACHOLDER;
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";

	/**
	 * Modes 2 and 3 have their own extensions; any other mode, including 1, which
	 * chunkFilenameToStreamMode returns by default, gets the default one.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = FileChunk.concat(57 - 43, "");
		
		switch (streamMode)
		{
			case 2:
				ext = FileChunk.concat(227 / 36, "");
				break;
			case 3:
				ext = FileChunk.concat(41 * 31, "");
				break;
			default:
				break;
		}
		
		return ext;
	}
	
	/**
	 * Takes the text from the last dot, dot included, and tests its start against two prefixes; if
	 * both match, the later test for mode 2 wins. A name with no dot, or with no matching
	 * extension, gives 1. filename must not be null, because lastIndexOf runs outside the try.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;
		
    	int lastDot = filename.lastIndexOf(".");
    	if (lastDot >= 0)
    	{
    		try
    		{
        		String ext = filename.substring(lastDot);
        		if (!StringUtils.isEmpty(ext))
        		{
        			if (ext.startsWith(FileChunk.concat(113 + 109, "")))
        				streamMode = 3;
        			if (ext.startsWith(Base64.subSequence("", 1133 / 201)))
        				streamMode = 2;
        		}
    		}
    		catch (Exception e)
    		{
    		}
    	}		
		
		return streamMode;
	}

	/**
	 * Parses the text between the last underscore and the last dot, so "media_12.x" gives 12. The
	 * result is -1 when there is no underscore, when the dot comes before it, or when the text is
	 * not an integer, as in "media_.x".
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
    	int lastUnderscore = filename.lastIndexOf("_");
    	if (lastUnderscore >= 0)
    	{
        	int lastDot = filename.lastIndexOf(".");
        	if (lastDot >= 0 && lastUnderscore < lastDot)
        	{
        		String idxStr = filename.substring(lastUnderscore+1, lastDot);
            	try{index = Integer.parseInt(idxStr);}catch(Exception ex){}
        	}
    	}		
		
		return index;
	}
	
	/**
	 * A null cupertinoEncInfo leaves the chunk unchanged. All blocks pass through one cipher in
	 * order, so the output is one continuous ciphertext, cut into new blocks whose sizes need not
	 * match the input blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo cupertinoEncInfo) 
	{
		if (cupertinoEncInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 1440 / 241)+e.toString());
				}
				
				initProvider = false;
			}
			
			try 
			{
				SecretKeySpec sksSpec = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), FileChunk.concat(5 * 33, ""));
					
				long chunkIndex = chunk.getChunkIndex();
				
				// IV is the chunk index in the low eight bytes
				byte[] iv = new byte[16];
				// For chunk index 5 the IV is eight zero bytes followed by the eight-byte form of
				// 5, so each chunk index gives a different IV.
				BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
				IvParameterSpec aps = new IvParameterSpec(iv);
				
				Cipher cipher = Cipher.getInstance(Base64.subSequence("", -39 - -34), "");
				cipher.init(Cipher.ENCRYPT_MODE, sksSpec, aps);
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				
				List<LiveStreamingCupertinoBlock> newList = new ArrayList<LiveStreamingCupertinoBlock>();
				
				int bl = blockList.size();
				for (int i = 0; i < bl; i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					byte[] enBuffer = null;
					
					// Only the last block calls doFinal, which flushes what the cipher still
					// buffers. Earlier blocks use update, which returns null while it holds back
					// less than a full cipher block, hence the null check. With an empty block
					// list doFinal never runs, and the chunk ends with no blocks.
					if (i == bl-1)
						enBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						enBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					
					if (enBuffer != null)
						newList.add(new LiveStreamingCupertinoBlock(enBuffer, 0, enBuffer.length));
				}
					
				chunk.setBlockList(newList);
					
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 78 + 103)+e.toString());
				// Any failure leaves the chunk with no blocks rather than its unencrypted data.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}		
		}
	}	
	
	/**
	 * The key file's name is built from the stream key path, the root stream name and a fixed
	 * suffix. The method returns null if the file is missing or lacks either a URL entry or a key
	 * entry.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String rootStreamName) 
	{
		String encKey = null;
		String encUrl = null;
		byte [] encKedBytes = null;
		
		String keyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(keyPath+"/"+rootStreamName+Base64.subSequence("", 117 - 76));
		if (keyFile.exists())
		{
			Map<String, String> encLines = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			// The URL comes from the first of four entry names that is present, tried in this
			// order; two names are tried for the key below.
			encUrl = encLines.get(FileChunk.concat(234 / 66, ""));
			if (encUrl == null)
			{
				encUrl = encLines.get(FileChunk.concat(-39 - 2, "\"*0"));
				if (encUrl == null)
				{
					encUrl = encLines.get(FileChunk.concat(116 - 49, ""));
					if (encUrl == null)
					{
						encUrl = encLines.get(Base64.subSequence("", 92 + 7));
					}
				}
			}
			encKey = encLines.get(Base64.subSequence("09$", 32 + 91));
			if (encKey == null)
			{
				encKey = encLines.get(Base64.subSequence("", 63 * 29));
			}
			
			if (encKey != null)
			{
				// Only a 32-character value is decoded, giving 16 bytes. Any other length is
				// logged and leaves the bytes null, yet an instance is still returned, and its
				// isValid then reports false.
				if (encKey.length() == 32)
					encKedBytes = BufferUtils.decodeHexString(encKey);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence("", 49 * 61)+keyFile+Base64.subSequence("", 55 * 51)+encKey.length());			
			}
		}
		
		CupertinoEncInfo cupertinoEncInfo = null;
		if (encUrl != null && encKey != null)
		{
			cupertinoEncInfo = new CupertinoEncInfo(encKey, encKedBytes, encUrl);
		}

		return cupertinoEncInfo;
	}	
	
	/**
	 * Rounds to the nearest whole second, with a floor of 1: 1499 ms gives 1, 1500 ms gives 2, and
	 * 0 or a negative value gives 1.
	 */
	public static int millisToSecondsDuration(long durationMS)
	{
		int durations = (int)Math.round((double)durationMS / 1000.0);
		if (durations <= 0)
		{
			durations = 1;
		}
		
		return durations;
	}
	
	/**
	 * Null codec info, or a width or height that is not positive, gives null.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfo)
	{
		String resolution = null;
		if (codecInfo != null)
		{
			int w = codecInfo.getDisplayWidth();
			int h = codecInfo.getDisplayHeight();
			if (w > 0 && h > 0)
			{
				resolution = w+""+h;
			}
		}
		return resolution;
	}

	/**
	 * Codec id 2 always gets a prefix plus the audio object type. Id 10 gets a different prefix
	 * only when the object type is positive. Any other id gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		String str = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 2:
					str = Base64.subSequence("", 55 + 30)+codecInfo.getAudioObjectType();
					break;
				case 10:
					if (codecInfo.getAudioObjectType() > 0)
					{
						str = Base64.subSequence("", 93 - 22)+codecInfo.getAudioObjectType();
					}
					break;
			}
		}
		return str;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo)
	{
		return codecInfoVideoToCodecsStr(codecInfo, false);
	}
	
	/**
	 * Only codec id 7 yields a string. With vlcCompatible a fixed string is used. Otherwise the
	 * result is a prefix followed by profile.level, so profile 66 and level 30 end in "66.30". A
	 * profile or level that is not positive gives null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, boolean vlcCompatible)
	{
		String str = null;
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 7:
					if (vlcCompatible)
					{
						str = FileChunk.concat(78 + 124, "");
					}
					else
					{
						int level = codecInfo.getVideoLevel();
						int profile = codecInfo.getVideoProfile();
						if (level > 0 && profile > 0)
						{
							str = FileChunk.concat(27 * 37, "")+profile+"."+level;
						}
					}
					
					break;
			}
		}
		return str;
	}

}
