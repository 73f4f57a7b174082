package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

// a wrapper hands the RTP packets it takes in on to the depacketizer it wraps, here one that keeps what it is handed
public class RTPDePacketizerWrapperTest
{
	final List<byte[]> handed = Collections.synchronizedList(new ArrayList<byte[]>());
	final RTPTrack track = new RTPTrack("1");

	IRTPDePacketizer recorder(final byte[] failing)
	{
		return (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class[]{IRTPDePacketizer.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
				{
					if (args[2] == failing)
						throw new IllegalStateException();
					int offset = (Integer)args[3];
					handed.add(Arrays.copyOfRange((byte[])args[2], offset, offset + (Integer)args[4]));
				}
				return null;
			}
		});
	}

	@Test
	public void sorterSendsEachPacketOnceWhenTheDepacketizerFailsOnOne() throws Exception
	{
		byte[][] packets = new byte[3][12];
		for (int i = 0; i < 3; i++)
		{
			packets[i][0] = (byte)0x80;
			packets[i][3] = (byte)(i + 1);	// sequence
		}
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(recorder(packets[1]));
		for (byte[] packet : packets)
			sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		// packets are held for the sort delay of half a second
		for (int i = 0; i < 300 && handed.size() < 2; i++)
			Thread.sleep(10);
		Thread.sleep(100);
		sorter.shutdown(track);
		assertEquals(2, handed.size());
		assertArrayEquals(packets[0], handed.get(0));
		assertArrayEquals(packets[2], handed.get(1));
	}

	static byte[] tsBlock(int length)
	{
		byte[] block = new byte[length];
		for (int i = 0; i < length; i += 188)
			block[i] = 0x47;
		return block;
	}

	@Test
	public void reChunkDropsTheHeldPartialPacketWhenANewStartBlockResyncs()
	{
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		reChunk.setDePacketizer(recorder(null));
		// two whole TS packets and the first 100 bytes of a third, then blocks that do not go on with it
		byte[] first = tsBlock(2 * 188 + 100);
		reChunk.handleRTPPacket(null, track, first, 0, first.length);
		byte[] next = tsBlock(2 * 188);
		// the wrapper queues 40 blocks before it hands any on
		for (int i = 0; i < 41; i++)
			reChunk.handleRTPPacket(null, track, next, 0, next.length);
		assertEquals(2, handed.size());
		assertArrayEquals(Arrays.copyOf(first, 2 * 188), handed.get(0));
		assertArrayEquals(next, handed.get(1));
	}
}
