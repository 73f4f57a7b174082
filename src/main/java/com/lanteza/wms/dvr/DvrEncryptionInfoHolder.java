/*
 * Holds the list of encryption entries attached to a DVR packet and converts it to and from bytes.
 * The layout is a version byte, a 4-byte count, and then for each entry a 4-byte length followed
 * by the entry's bytes. Entries are decoded one by one through DvrEncryptionInfoFactory.
 * getSerializeSize predicts this layout so DvrChunkCreator can size its buffers before calling
 * serialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private final static Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encrypts = new ArrayList<IDvrEncryptionInfo>();
	
	public DvrEncryptionInfoHolder()
	{
		
	}
	
	public int size()
	{
		return CollectionUtils.size(encrypts);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encrypts);
	}

	/**
	 * Returns the first entry whose encryption type matches, or null when none does.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		if (encrypts != null && size() > 0)
		{
			Iterator<IDvrEncryptionInfo> it = encrypts.iterator();
			while(it.hasNext())
			{
				IDvrEncryptionInfo info = it.next();
				if (info.getEncryptionType() == type)
					return info;
			}
		}
		
		return null;
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list do not reach the holder.
	 * Passing a null list throws from addAll.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> list)
	{
		encrypts = new ArrayList<IDvrEncryptionInfo>();
		encrypts.addAll(list);
	}

	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		encrypts.add(encrypt);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> list)
	{
    	encrypts.addAll(list);
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect later serialization.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encrypts;
	}
	
	/**
	 * Returns 0 for an empty list, although serialize writes 5 bytes for one. For two entries of
	 * 10 and 20 bytes the result is 5+14+24=43.
	 */
	public int getSerializeSize()
	{
		int result = 0;
		
		if (CollectionUtils.size(encrypts) > 0)
		{
			result += 1+4; // version + list-size

			Iterator<IDvrEncryptionInfo> it = encrypts.iterator();
			while (it.hasNext())
			{
				IDvrEncryptionInfo encrypt = it.next();
				result += 4 + encrypt.getSerializeSize(); // data-size + data
			}
		}
		
		return result;
	}
	
	/**
	 * Writes to the given stream without flushing or closing it. An I/O error is logged and
	 * swallowed, which leaves the stream partly written.
	 */
	public void serialize(DataOutputStream dos)
	{
		DataOutputStream out = null;
		try
		{
			out = dos;
			
			// write version
			out.writeByte(0x01); // version:1
			
			int size = CollectionUtils.size(encrypts);
			out.writeInt(size);		// count:4

			if (size > 0)
			{
				Iterator<IDvrEncryptionInfo> it = encrypts.iterator();
				while (it.hasNext())
				{
					IDvrEncryptionInfo m = it.next();
					byte[] data = m.serialize();
					if (data != null)
					{
						out.writeInt(data.length);	// dataSize:4
						out.write(data);			// data
					}
					else
					{
						out.writeInt(0);	// dataSize:4
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(8 + 88, "") + e.toString());
			e.printStackTrace();
		}	
	}

	/**
	 * DataOutputStream writes straight through to the byte array stream, so toByteArray sees every
	 * byte without a flush.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	
	/**
	 * Base64-decodes the text and then deserializes it. An empty string or an empty decoded result
	 * leaves the list unchanged.
	 */
	public void deserializeBase64(String ivStr)
	{
		try
		{
			if (StringUtils.isEmpty(ivStr))
				return;
			
			byte[] ivBytes = Base64.decode(ivStr);
			if (ArrayUtils.isEmpty(ivBytes))
				return;
			
			deserialize(ivBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 23 + 20) + e.toString());
			e.printStackTrace();
		}
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}
	
	/**
	 * Appends the entries to the current list rather than replacing it. Zero-length entries are
	 * skipped, and entries the factory cannot decode are added as null. On truncated input the
	 * entries read so far are kept, and the buffer's capacity and position are logged.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// version
			bb.get();
			// count
			int count = bb.getInt();
			
			int dataSize = 0;
			byte[] strBytes = null;
			IDvrEncryptionInfo key = null;
			for(int i = 0; i < count; i++)
			{
				dataSize = bb.getInt();
				if (dataSize > 0)
				{
					strBytes = new byte[dataSize];
					bb.get(strBytes, 0, dataSize);
					key = DvrEncryptionInfoFactory.deserialize(strBytes);
					addEncryption(key);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(-51 - -59, "") + bb.capacity() + "" + bb.position() + FileChunk.concat(19 * 7, "") + e.toString());
			e.printStackTrace();
		}	
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 17*51), FileChunk.concat(38 + 93, ""), CollectionUtils.size(encrypts), encrypts);
	}
	
}
