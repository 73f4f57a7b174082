/*
 * Represents one UDP endpoint of an RTP track. It holds the inbound and outbound addresses and
 * ports and binds itself as the message handler on the stream's UDP transport. Datagrams it
 * receives are forwarded to an IRTPMessageHandler, and outgoing data is written through the
 * transport session. setTrack must be called before bind, getUDPTransport or a sendResponse with
 * an open session, since those dereference the track without a null check. The transport calls
 * sessionOpened and sessionClosed to set the session; sendResponse then decides on its first use
 * whether responses go over UDP at all.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort
	implements IUDPMessageHandler
{
	private RTPTrack track = null;
	/**
	 * Constructor arguments always replace this initial value and the initial value of
	 * outIpAddress.
	 */
	private String inIpAddress = FileChunk.concat(118 + 121, "");
	private String outIpAddress = FileChunk.concat(62 - -37, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	
	/**
	 * Both multicast flags are computed once in the constructor from the addresses, and no setter
	 * recomputes them.
	 */
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Chooses which of the stream's UDP transports getUDPTransport returns; it is passed in by the
	 * caller and is independent of inMulticast and outMulticast.
	 */
	private boolean multicast = false;
    /**
     * Pushed to the transport on each bind, so a later setTTL only takes effect at the next bind.
     */
    private int TTL = 63;
	private int addressCount = 1;
	
	/**
	 * Non-null only while bound; unbind always resets it to null, even when the transport unbind
	 * throws.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Set only inside sendResponse and never reset afterwards, so the first decision holds even
	 * across a rebind or a new session.
	 */
	private int responseMode = 0;
	
	/**
	 * Refreshed from the stream on every bind, which overwrites any earlier setBlockUDPOut value.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast=multicast;
		
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		// Throws NullPointerException if no track has been set.
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * A direction of 1 selects the vhost's incoming datagram config, and any other value selects
	 * the outgoing one; the same value is also passed on to the transport bind. Any exception is
	 * logged and the port is left unbound.
	 */
	public void bind(int direction)
	{
		try
		{
			// Releases the previous binding first so that rebinding never leaves an old address
			// registered with the transport.
			if (boundAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();

			udpTransport.setRTPContext(vhost.getRTPContext());

			// TTL and RTP context must be set on the transport before bind for them to apply to
			// the new socket.
			udpTransport.setTimeToLive(TTL);
			
			InetAddress localMulticastInterface = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					// If the property is unset, or its host cannot be resolved, the warning is
					// logged and a null interface is passed to the transport.
					String multicastOutInterface = appInstance.getRTPProperties().getPropertyStr(FileChunk.concat(86 + 22, ""), null);
					if (multicastOutInterface != null)
						localMulticastInterface = InetAddress.getByName(multicastOutInterface);
				}				
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.subSequence("", 47 - -54) + e1.toString());
			}
			udpTransport.setMulticastInterfaceAddress(localMulticastInterface);
			
			RTPUDPDatagramConfig datagramConfig = null;
			if (direction == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream stream = track.getRTPStream();
			if (stream != null)
				blockUDPOut = stream.isBlockUDPOut();
			
			// Registers this port as the transport's message handler, so incoming data reaches
			// handleMessage.
			boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, direction);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence("", 325 / 95) + e.toString());		
			e.printStackTrace();
		}
	}
	
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence("", 29 - 32) + e.toString());		
		}
		finally
		{
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void sendMessage(byte[] data, int offset, int size)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(data, offset, size);
		}
		catch(Exception e) 
		{
			
		}
	}

	public void sendResponse(byte[] data)
	{
		// Throws NullPointerException for null data, because of data.length.
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] data, int offset, int size)
	{
		sendResponse(data, offset, size, null);
	}
	
	public void sendResponse(byte[] data, int offset, int size, SocketAddress address)
	{
		synchronized(this)
		{
			// Without a session the data is dropped and responseMode stays undecided, so the mode
			// is chosen on the first call that finds a session.
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.concat(55 * 49, ""));	
				return;
			}
			
			// responseMode: 0 undecided, 1 interleaved (nothing is sent over UDP), -1 sent over UDP
			if (responseMode > 0)
				return;
			
			// Example: for a play stream forced to RTSP interleaving, the first call sets the mode
			// to 1 and returns, and every later call returns at the check above without writing;
			// any other stream gets mode -1.
			if (responseMode == 0)
			{
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					responseMode = 1;
					return;
				}

				responseMode = -1;

				if (blockUDPOut)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.subSequence("", 37 * 21));
				}
			}
			
			try
			{
				// By this point responseMode is always -1, so the write happens only when
				// blockUDPOut is false.
				if (!blockUDPOut || responseMode >= 0)
					transportSession.write(data, offset, size, address);
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.concat(31 * 61, "") + e.toString());		
			}
		}
	}
	
	/**
	 * Only when the stream's managed delivery delay and count are both positive, the session is
	 * the Mina type, and an app instance exists are the two values stored as attributes on the
	 * underlying Mina session; for example, a delay of 0 stores nothing.
	 */
	public synchronized void sessionOpened(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;

		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int deliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int deliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if (deliveryDelay > 0 && deliveryCount > 0)
				{
					if (transportSession instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.subSequence("", 40 + 96) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + FileChunk.concat(18 - 39, "") + deliveryCount + FileChunk.concat(74 - 33, "") + deliveryDelay);
	
							RTPUDPTransportMinaSession rtpUdpTransportMinaSession = (RTPUDPTransportMinaSession)transportSession;
							rtpUdpTransportMinaSession.session.setAttribute(Base64.subSequence("", 9 - -29), new Integer(deliveryDelay));
							rtpUdpTransportMinaSession.session.setAttribute(Base64.subSequence("", 43 * 57), new Integer(deliveryCount));
						}
					}
				}
			}
		}
	}
    
    public synchronized void sessionClosed(IUDPTransportSession transportSession)
    {
    	// After this, sendResponse drops data until a new session opens.
    	this.transportSession = null;
    }

	/**
	 * A message that is not a Mina ByteBuffer raises ClassCastException, which is logged. The
	 * handler receives the backing array from index 0 up to the buffer's limit, and the buffer's
	 * position is ignored.
	 */
	public void handleMessage(SocketAddress remoteAddress, Object message)
	{
		try
		{
			ByteBuffer buf = (ByteBuffer)message;
			if (handler != null)
			{
				byte[] data = buf.array();
				handler.handleMessage(remoteAddress, data, 0, buf.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.concat(12 + 115, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return TTL;
	}

	public void setTTL(int tTL)
	{
		TTL = tTL;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
