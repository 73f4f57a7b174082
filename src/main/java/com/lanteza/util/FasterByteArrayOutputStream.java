package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an output stream kept as a list of blocks: it grows without copying what it holds, and can hold
// references to the callers' arrays
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	// bytes in the stream, and the position the writing has reached
	protected int count = 0;
	protected int currPos = 0;

	/**
	 * Minimum size of a new block; a larger write gets a block of its own size.
	 */
	private int blockSize = 1024;
	private int blockPos = 0;
	/**
	 * Copied blocks and referenced caller arrays, in output order.
	 */
	private List<PacketFragment> blocks = new ArrayList<PacketFragment>();
	private byte[] currBlock = null;
	private PacketFragment currFragment = null;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public void write(int b)
	{
		// This allocates a one-byte array on each call and keeps only the low 8 bits of b.
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			if (currBlock == null || blockPos >= currBlock.length)
			{
				// With blockSize 1024, writing 1000 then 100 leaves 24 bytes in the first block
				// and 76 in a new 1024-byte block. A single 3000-byte write gets one 3000-byte
				// block.
				currBlock = new byte[Math.max(blockSize, len)];
				blockPos = 0;
				currFragment = new PacketFragment(currBlock, 0, 0);
				blocks.add(currFragment);
			}
			int n = Math.min(len, currBlock.length - blockPos);
			System.arraycopy(b, off, currBlock, blockPos, n);
			blockPos += n;
			// After a reference write the fragment may start mid-block, so its length counts from
			// its own offset.
			currFragment.setLen(blockPos - currFragment.getOffset());
			count += n;
			currPos += n;
			off += n;
			len -= n;
		}
	}

	public void write(byte[] b, int off, int len, boolean isReference)
	{
		if (!isReference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		// The array is kept, not copied, so the caller must not change those bytes until the
		// stream is sent or reset.
		blocks.add(new PacketFragment(b, off, len));
		count += len;
		currPos += len;
		// the next copied bytes go on in the current block after a new fragment
		if (currBlock != null && blockPos < currBlock.length)
		{
			currFragment = new PacketFragment(currBlock, blockPos, 0);
			blocks.add(currFragment);
		}
		else
			currBlock = null;
	}

	public int write(byte[] b, int off, int len, int skipBytes, int skipByte, int skipCount)
	{
		// A skipCount of 0 or less means no padding.
		if (skipCount <= 0)
		{
			write(b, off, len);
			return len;
		}
		int total = 0;
		do
		{
			// skipCount 128, skipBytes 0 and len 300 write 128 bytes, skipByte, 128, skipByte, 44,
			// and return 302. With skipBytes 100 the first piece is 28 bytes with no pad before
			// it.
			int writeLen = skipCount - (skipBytes % skipCount);
			// No pad goes in front of the very start of the body, where skipBytes is 0.
			if (writeLen == skipCount && skipBytes > 0)
			{
				write(skipByte);
				total++;
			}
			if (writeLen > len)
				writeLen = len;
			write(b, off, writeLen);
			skipBytes += writeLen;
			off += writeLen;
			len -= writeLen;
			total += writeLen;
		}
		while (len > 0);
		return total;
	}

	public int size()
	{
		// This count includes bytes held by reference.
		return count;
	}

	public void reset()
	{
		// References to caller arrays are dropped; the arrays themselves are untouched.
		blocks.clear();
		currBlock = null;
		currFragment = null;
		blockPos = 0;
		currPos = 0;
		count = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[count];
		int pos = 0;
		for (PacketFragment block : blocks)
		{
			// min guards against fragments adding up to more than count.
			int n = Math.min(block.getLen(), ret.length - pos);
			System.arraycopy(block.getBuffer(), block.getOffset(), ret, pos, n);
			pos += n;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (PacketFragment block : blocks)
		{
			// Skips the empty fragment a reference write can leave after it.
			if (block.getLen() > 0)
				ret.add(ByteBuffer.wrap(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		return ret;
	}

	// the bytes are copied first, as blocks may be references that other streams share
	public void encrypt(IRTMPEncrypt encrypt, boolean isEncrypt)
	{
		if (!isEncrypt || encrypt == null || count == 0)
			return;
		byte[] data = toByteArray();
		encrypt.encrypt(data, 0, data.length);
		reset();
		// Afterwards the stream is one copied block of at least count bytes. size() is unchanged
		// and the earlier references are gone.
		write(data, 0, data.length);
	}
}
