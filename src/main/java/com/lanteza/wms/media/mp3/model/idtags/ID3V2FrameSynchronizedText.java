/*
 * Models a frame with a header of encoding, a three-byte language, a timestamp format and a
 * content type, followed by a list of strings, each paired with a four-byte timecode.
 * serializeBody writes the header and then each entry as a base-class string followed by its
 * timecode. getBodySize works out the same length through getDescriptorsSize. deserializeBody
 * rebuilds the header and the list from a byte range. An empty list is written as a single zero
 * byte, so the size and serialization code must keep that case in step.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Codes stored in the one-byte contentType field; this class only sets CONTENTTYPE_OTHER as
	 * the default and does not interpret the others.
	 */
	public static final int CONTENTTYPE_OTHER        = 0;
	public static final int CONTENTTYPE_LYRICS       = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT     = 3;
	public static final int CONTENTTYPE_EVENTS       = 4;
	public static final int CONTENTTYPE_CHORD        = 5;
	public static final int CONTENTTYPE_TRIVIA       = 6;
	public static final int CONTENTTYPE_URLWEBPAGES  = 7;
	public static final int CONTENTTYPE_URLIMAGES    = 8;
	
	/**
	 * Codes for timeStampFormat; both constructors default to milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG         = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	/**
	 * This is the first byte of the body, 3 unless it is set or parsed.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * Entries are kept in insertion order. getContentDescriptors returns this same list, so
	 * callers who change it change what is serialized.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
		this.language = FileChunk.concat(1532/250, "");
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.concat(14 + 7, ""), 0);
		this.language = FileChunk.concat(551/158, "");
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}	

	public int serializeBody(byte[] frameBody, int offset)
	{
		int len = 0;

		try
		{
			frameBody[offset + len] = (byte) (textEncoding & 0xff); len++;
			// Only the first three bytes of the language's default-charset encoding are written; a
			// language that encodes to fewer than three bytes makes arraycopy throw, and the catch
			// logs it.
			System.arraycopy(this.language.getBytes(), 0, frameBody, offset + len, 3); len += 3;
			frameBody[offset + len] = (byte) (timeStampFormat & 0xff); len++;
			frameBody[offset + len] = (byte) (contentType & 0xff); len++;
			// With no entries, a lone zero byte is written in place of the list, the same one byte
			// that getDescriptorsSize counts.
			if (this.contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
				{
					len += serializeString(contentDescriptor.getValue(), frameBody, offset + len);
					BufferUtils.longToByteArray(contentDescriptor.getTimecode(), frameBody, offset + len, 4);
					len += 4;
				}
			}
			else
			{
				frameBody[offset + len] = 0;
				len++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(207/41, "") + e.toString());
		}
		
		return len;
	}
	
	/**
	 * Mirrors the list part of serializeBody: serializeStringLen of each value plus four timecode
	 * bytes, or 1 for an empty list. For example, two entries whose strings take 6 and 4 bytes
	 * give 6 + 4 + 4 + 4 = 18.
	 */
	private final int getDescriptorsSize()
	{
		int dLen = 0;
		if (this.contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
			{
				dLen += serializeStringLen(contentDescriptor.getValue());
				dLen += 4;
			}
		}
		else
		{
			dLen += 1;
		}
		return dLen;
		
	}
	
	
	public void deserializeBody(byte[] frameBodyBuffer, int frameBodyStartPos, int frameBodyEndPos)
	{
		try
		{
			// Each header field is read only while at least one byte remains after it (strict <).
			// A body of exactly the six header bytes therefore stops before contentType and leaves
			// it and the list unchanged.
			if (frameBodyStartPos + 1 < frameBodyEndPos)
			{
				this.textEncoding = frameBodyBuffer[frameBodyStartPos] & 0xff;
				frameBodyStartPos += 1;
				
				if (frameBodyStartPos + 3 < frameBodyEndPos)
				{
					this.language = BufferUtils.byteArrayToString(frameBodyBuffer, frameBodyStartPos, 3);
					frameBodyStartPos += 3;
					
					if (frameBodyStartPos + 1 < frameBodyEndPos)
					{
						this.timeStampFormat = (byte) (frameBodyBuffer[frameBodyStartPos] & 0xff);
						frameBodyStartPos++;
						
						if (frameBodyStartPos + 1 < frameBodyEndPos)
						{
							this.contentType = (byte) (frameBodyBuffer[frameBodyStartPos] & 0xff);
							frameBodyStartPos++;
							// Clears earlier entries so that parsing again replaces the list
							// instead of appending to it.
							this.contentDescriptors.clear();
							
							while(true)
							{
								// The loop ends on a null or empty string, or when fewer than four
								// bytes remain for a timecode; in that case the last string is
								// dropped.
								String value = deserializeString(frameBodyBuffer, frameBodyStartPos, frameBodyEndPos);
								if (value == null || value.length() <= 0)
									break;
								// Steps past the string's characters plus one terminator byte,
								// counting one byte per character.
								frameBodyStartPos += value.length()+1;

								if (frameBodyStartPos + 4 <= frameBodyEndPos)
								{
									long timeCode = BufferUtils.byteArrayToLong(frameBodyBuffer, frameBodyStartPos, 4);
									frameBodyStartPos += 4;
									
									this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timeCode, value));
								}
								else
								{
									break;
								}
							}

						}

					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 63 * 61) + e.toString());
		}
	}

	public int getBodySize()
	{
		// Six header bytes plus the list size; for example, an empty list gives 6 + 1 = 7.
		return 1 + 3 + 1 + 1 +getDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor fsDesc)
	{
		this.contentDescriptors.add(fsDesc);
	}

	public void addContentDescriptor(long timeCode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timeCode, value));
	}
}
