/*
 * Holds an ordered list of DvrRawChunkBlock and converts it to and from a binary layout: a leading
 * byte 1, an int block count, then for each block an int length followed by that block's
 * serialized bytes. Blocks are serialized through DvrRawChunkBlock.serialize() and rebuilt with
 * its deserialize.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;

	/**
	 * setBlockList can replace this with any list, including null; getNumberChunks treats null as
	 * 0.
	 */
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

	public void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public void setBlockList(List<DvrRawChunkBlock> blocksIn)
	{
		blocks = blocksIn;
	}
	
	public int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		else
			return blocks.size();
	}
	
	public void serialize(DataOutputStream os)
	{
		try
		{
			// A null or empty list still produces a valid 5-byte record (byte 1, count 0) that
			// reads back as no blocks.
			if (blocks == null || blocks.isEmpty())
			{
				os.writeByte(1);
				os.writeInt(0);
				
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.concat(1313 / 205, "") + blocks);
			}
			else 
			{
				// 1 always 1
				os.writeByte(1);
				int bsize = blocks.size();
				
				os.writeInt(bsize);
				for(DvrRawChunkBlock rawChunk : blocks)
				{
					byte[] rawChunkData = rawChunk.serialize();
					
					// A block that serialized to nothing keeps its place in the count but is
					// written with length 0. Reading skips such entries, so three written blocks
					// with one invalid come back as two.
					if (rawChunkData == null || rawChunkData.length <= 0)
					{
						//  2 data length 4
						os.writeInt(0);
					}
					else
					{
						//  2 data length 4
						os.writeInt(rawChunkData.length);
						//  3 data  
						os.write(rawChunkData);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 51 - 42) + e.toString());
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
	
	/**
	 * Appends to the current list without clearing it, so deserializing twice into the same holder
	 * duplicates the blocks.
	 */
	public void deserialize(ByteBuffer in)
	{
        try
        {
            //  0 always 1
        	in.get();
        	
        	//  1 block size 4  
        	int bsize = in.getInt();
        	
        	if (bsize > 0)
        	{
        		for(int i = 0; i < bsize; i++)
        		{
                    //  2 data length 4
                	int dataLen = in.getInt();
                	
                	if (dataLen > 0)
                	{
                    	//  3 data  
                		if (dataLen > in.remaining())
                			throw new BufferUnderflowException();
                		byte[] rawChunkData = new byte[dataLen];
                		in.get(rawChunkData, 0, dataLen);
                		
                		DvrRawChunkBlock rawChunkBlock = new DvrRawChunkBlock();
                		rawChunkBlock.deserialize(rawChunkData);
                		
                		addChunk(rawChunkBlock);
                	}
        		}
        	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(33 - 57, "") + in.capacity() + "" + in.position() + FileChunk.concat(1267 / 227, "") + e.toString());
            e.printStackTrace();
        }
	}

}
