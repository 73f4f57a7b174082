/*
 * Holds one DVR chunk tagged with an index and a type, and converts it to and from a fixed binary
 * layout: a leading byte 1, index int, type int, length int, then the chunk's own serialized
 * bytes. A 10-byte chunk therefore takes 1+4+4+4+10 = 23 bytes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset index or type; serialize writes nothing while either is negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this();
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream os)
	{
		try
		{
			
			// For an invalid block only a warning is emitted, so the byte[] serialize returns an
			// empty array, which DvrRawChunksHolder writes with length 0.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.concat(31 * 49, "") + index + Base64.subSequence("", 1077 / 169) + type + FileChunk.concat(-46 - 57, "") + chunk);
			}
			else
			{
				// always 1
				os.writeByte(1);
				
				os.writeInt(index);
				os.writeInt(type);
				
				// A null or empty chunk serialization is written as length 0 with no payload, and
				// reads back as a null chunk.
				byte[] chunkBytes = chunk.serialize(false);
				if (chunkBytes == null || chunkBytes.length <= 0)
				{
					os.writeInt(0);
				}
				else
				{
					os.writeInt(chunkBytes.length);
					os.write(chunkBytes);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(-21 - 13, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		serialize(os);
		
		return baos.toByteArray();
	}

	public void deserialize(byte[] inArray) 
	{
		deserialize(ByteBuffer.wrap(inArray));
	}
	
	public void deserialize(ByteBuffer in) 
	{
        try
        {
            //  0 always 1
        	in.get();
        	
            index = in.getInt();
            type = in.getInt();
            
            int dataLen = in.getInt();
            // A zero or negative length leaves chunk as it was, which is null for a new block.
            if (dataLen > 0)
            {
            	// Checking before allocating turns a bad length into a caught exception. Index and
            	// type read before the failure stay set.
            	if (dataLen > in.remaining())
            		throw new BufferUnderflowException();
            	byte[] data = new byte[dataLen];
            	in.get(data, 0, dataLen);
            	chunk = new DvrChunk();
            	chunk.deserialize(data);
            }
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(20 - -52, "") + in.capacity() + "" + in.position() + FileChunk.concat(15 * 9, "") + e.toString());
            e.printStackTrace();
        }
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 242 / 74), index, type, chunk);
	}

}
