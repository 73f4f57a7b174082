package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// an MP3 file played to an RTSP client over UDP: the session's stream, set up as DESCRIBE, SETUP and PLAY leave it,
// sends each frame through its track's packetizer as an RFC 2250 RTP packet to the client's RTP port, and a sender
// report to its RTCP port, as the session's idle passes come; a PLAY with a range seeks
public class RTPPlayUDPTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects up to count datagrams within 5 s and returns fewer on timeout, so the count
	 * assertion shows the shortfall.
	 */
	static List<byte[]> receive(DatagramSocket socket, int count, RTPIdleHandler idle) throws Exception
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		// The 20 ms receive timeout lets the idle pass run about every 20 ms even when nothing
		// arrives.
		socket.setSoTimeout(20);
		long end = System.currentTimeMillis() + 5000;
		while (packets.size() < count && System.currentTimeMillis() < end)
		{
			// the session's idle pass sends what is due
			idle.onIdle(System.currentTimeMillis());
			try
			{
				// 2048 bytes exceed a 12 + 4 + 417 = 433-byte packet, and only the received length
				// is kept.
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
			}
			catch (SocketTimeoutException e)
			{
			}
		}
		return packets;
	}

	// the port's UDP session opens on a handler thread after the bind: what is sent before that is dropped
	static void awaitOpen(RTPPort port) throws Exception
	{
		// The field is private, so it is read by reflection; after 500 × 10 ms the wait gives up
		// without failing.
		Field transportSession = RTPPort.class.getDeclaredField("transportSession");
		transportSession.setAccessible(true);
		for (int i = 0; i < 500 && transportSession.get(port) == null; i++)
			Thread.sleep(10);
	}

	static int seq(byte[] packet)
	{
		// The sequence number is bytes 2 and 3, big-endian.
		return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
	}

	// RTP packets of the frames of the file of ten (261 ms), one a frame, from the frame at the given time (a seek
	// lands at the time's share of the samples); each frame is 1152 samples at 44.1 kHz
	static void assertFrames(List<byte[]> packets, int count, long startTC, RTPTrack track)
	{
		assertEquals(count, packets.size());
		// A seek to startTC ms lands at 11520 * startTC / 261 samples: 100 ms gives 4413, a first
		// timecode of 4413000 / 44100 = 100 ms.
		long sample = 10L * 1152 * startTC / 261;
		for (int i = 0; i < count; i++)
		{
			ByteBuffer packet = ByteBuffer.wrap(packets.get(i));
			// 0x80 is RTP version 2 with no padding, extension or CSRC entries.
			assertEquals(0x80, packet.get() & 0xff);
			// each packet ends its frame: marker bit, and payload type 14 (MPEG audio)
			assertEquals(0x80 | 14, packet.get() & 0xff);
			// Sequence numbers run on from the first packet, wrapping at 16 bits.
			assertEquals((seq(packets.get(0)) + i) & 0xffff, packet.getShort() & 0xffff);
			long tc = (sample + i * 1152L) * 1000 / 44100;
			// The RTP timestamp is the millisecond time at the track's timescale, read as unsigned
			// 32-bit.
			assertEquals(tc * track.getTimescale() / 1000, packet.getInt() & 0xffffffffL);
			assertEquals(track.getSSRC(), packet.getInt() & 0xffffffffL);
			// RFC 2250 header: no fragment offset; then the whole frame
			assertEquals(0, packet.getInt());
			// 417 bytes: the whole frame, starting with its 4-byte header.
			assertEquals(417, packet.remaining());
			byte[] header = new byte[4];
			packet.get(header);
			assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC0}, header);
		}
	}

	@Test
	public void playSendsTheFileAsRTPPacketsOverUDP() throws Exception
	{
		// The UDP sessions open on this handler pool, so it is started before any bind and stopped
		// last.
		final ThreadPool handlers = new ThreadPool(null, "rtptest");
		handlers.init(2);
		// An array lets the VHost subclass return the application that is made after it.
		final Application[] application = new Application[1];
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public ThreadPool getHandlerThreadPool()
			{
				return handlers;
			}

			// the application folder is found under hidden names: the application is given here
			@Override
			public IApplication getApplication(String appName)
			{
				return appName.equals("vod") ? application[0] : null;
			}
		};
		application[0] = new Application("vod", vhost);
		// what MediaReaders.xml, Streams.xml and the packetizer class names would give: the mp3 reader,
		// the stream type of RTP playback (its name is hidden) and the MP3 packetizer
		MediaReaderItem reader = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		reader.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", reader);
		vhost.getStreamTypes().getStreamDefs().put("", new StreamItem("", MediaStreamLive.class.getName(), MediaStreamRTPPlay.class.getName()));
		RTPContext context = vhost.getRTPContext();
		context.putAudioPacketizerItem(2, new RTPPacketizerItem(RTPPacketizerRFC2250MP3.class.getName()));
		vhost.getIOScheduler().init(2);

		ApplicationInstance appInstance = (ApplicationInstance)application[0].getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.newFolder("content").getPath());
		MediaReaderMP3Test.giveReaderClass(appInstance);
		try (FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "s.mp3")))
		{
			file.write(MediaReaderMP3Test.mp3(10));
		}

		// Loopback sockets on free ports stand for the client's RTP and RTCP ports.
		DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket rtcp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		RTPSession session = new RTPSession(context.getSessions().getNextSessionId());
		try
		{
			// the session as a request's connection makes it
			session.setAppInstance(appInstance);
			context.getSessions().addSession(session);

			// DESCRIBE: the stream of the URL, its file reader and the SDP with one audio track
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = new RTPStream(context, "s");
			rtpStream.setRTSP(true);
			rtpStream.setMode(RTPStream.MODE_PLAY);
			rtpStream.setOutHost("127.0.0.1");
			session.addRTSPStream(rtpStream);
			rtpStream.setAppName("vod");
			rtpStream.setAppInstanceName("_definst_");
			rtpStream.setStreamName("s");
			rtpStream.setStreamExt("mp3");
			assertTrue(rtpStream.createStream(status));
			session.setDescribe(true);
			assertNotNull(rtpStream.describe(session, status));
			RTPTrack track = rtpStream.getAudioTrack();
			assertTrue(track.getRTPPacketizer() instanceof RTPPacketizerRFC2250MP3);

			// SETUP: server ports for the track, the client's ports as its Transport header gives them, then bound
			track.setup(status, null);
			track.setRTPOutPortNum(rtp.getLocalPort());
			track.setRTCPOutPortNum(rtcp.getLocalPort());
			track.play(status, false);
			// Without these waits the first packets go out before the sessions are open and are
			// lost.
			awaitOpen(track.getRTPPort());
			awaitOpen(track.getRTCPPort());

			// PLAY as RTSPCore plays it (the Range header is read under a hidden name): on from the file's position
			rtpStream.play(status);
			assertTrue(status.isGood());
			RTPIdleHandler idle = new RTPIdleHandler(session);
			List<byte[]> packets = receive(rtp, 10, idle);
			assertFrames(packets, 10, 0, track);

			// a PLAY with a range seeks: the frames from 100 ms on follow, their sequence numbers going on
			int nextSeq = seq(packets.get(9)) + 1;
			// The range is in seconds, so 0.1 is 100 ms, and it runs to the end of the file.
			rtpStream.play(status, 0.1, rtpStream.getDuration());
			// Frames 0 to 2 end by 3456 samples (78 ms), so frames 3 to 9 remain: seven packets.
			packets = receive(rtp, 7, idle);
			assertFrames(packets, 7, 100, track);
			assertEquals(nextSeq, seq(packets.get(0)));

			// the sender report of the track on its RTCP port
			List<byte[]> reports = receive(rtcp, 1, idle);
			assertEquals(1, reports.size());
			ByteBuffer report = ByteBuffer.wrap(reports.get(0));
			// The mask keeps the version bits; 200 is the RTCP sender report type.
			assertEquals(0x80, report.get() & 0xc0);
			assertEquals(200, report.get() & 0xff);
			report.getShort();
			assertEquals(track.getSSRC(), report.getInt() & 0xffffffffL);
		}
		finally
		{
			// The session is shut down before the IO scheduler and handler pool are stopped.
			session.shutdown(new RTPRequestStatus());
			context.getSessions().removeSession(session);
			rtp.close();
			rtcp.close();
			vhost.getIOScheduler().terminate();
			handlers.terminate();
		}
	}

	// RTSP's shared ports: a port that another transport holds is not bound for its first player; once it is free,
	// the next player's bind binds it and receives what is sent to it
	@Test
	public void sharedPortIsBoundAgainAfterAFailedBind() throws Exception
	{
		ThreadPool handlers = new ThreadPool(null, "rtptest");
		handlers.init(2);
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public ThreadPool getHandlerThreadPool()
			{
				return handlers;
			}
		};
		UDPPortSharingManager sharing = new UDPPortSharingManager(new UDPPortManager());
		final CountDownLatch received = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession transportSession)
			{
			}

			public void sessionClosed(IUDPTransportSession transportSession)
			{
			}

			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				received.countDown();
			}
		};
		// Binding and closing a socket gives a port number that was free.
		DatagramSocket free = new DatagramSocket(0);
		int port = free.getLocalPort();
		free.close();
		RTPUDPTransportMina holder = new RTPUDPTransportMina();
		holder.setRTPContext(vhost.getRTPContext());
		IUDPTransport first = sharing.getTransport(false);
		first.setRTPContext(vhost.getRTPContext());
		IUDPTransport second = sharing.getTransport(false);
		second.setRTPContext(vhost.getRTPContext());
		DatagramSocket client = new DatagramSocket();
		try
		{
			// The plain transport holds the port, so the first shared transport's bind cannot take
			// it.
			holder.bind(null, handler, null, port, null, 0, 1);
			first.bind(null, handler, null, port, null, 0, 1);
			// Freeing the port lets the next shared bind take it.
			holder.unbind(new InetSocketAddress(port));
			second.bind(null, handler, null, port, null, 0, 1);
			// Sends until one datagram arrives, up to 50 × 100 ms, since the session may open
			// after bind returns.
			for (int i = 0; i < 50 && received.getCount() > 0; i++)
			{
				client.send(new DatagramPacket(new byte[12], 12, InetAddress.getLoopbackAddress(), port));
				received.await(100, TimeUnit.MILLISECONDS);
			}
			assertEquals(0, received.getCount());
		}
		finally
		{
			client.close();
			first.unbind(new InetSocketAddress(port));
			second.unbind(new InetSocketAddress(port));
			handlers.terminate();
		}
	}
}
