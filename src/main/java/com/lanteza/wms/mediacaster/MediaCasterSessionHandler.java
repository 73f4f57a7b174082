/*
 * Connects MINA session events to a media caster and its virtual host. Creating a session stores
 * per-session attributes. Opening a session records the remote IP and registers the session with
 * the VHost and the caster, and closing it unregisters it again. Incoming messages pass through a
 * busy flag on the handler and a queue on the session, so one thread at a time hands them to the
 * data receiver as ByteBuffers. A null message closes the session, and so does any exception
 * raised on it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Busy flag for messageReceived, guarded by this handler's monitor. It goes from 0 to 1 only
	 * when a thread starts draining and drops back when that thread stops, so it never exceeds
	 * one.
	 */
	private int pendingMessages = 0;
	
	/**
	 * Receives each message as a ByteBuffer; when null, messages are consumed and dropped.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	
    /**
     * Stores three attributes under constant keys: a fresh list for queued messages, the media
     * caster, and a Boolean set to false.
     */
    public void sessionCreated(IoSession session)
    {
	    session.setAttribute(com.lanteza.util.Base64.subSequence("", (62+44)), new ArrayList<Object>());
	    session.setAttribute(com.lanteza.io.FileChunk.concat((1695/245), ""), mediaCaster);
	    session.setAttribute(com.lanteza.io.FileChunk.concat((15*5), ""),new Boolean(false));
    }
    

    public void sessionOpened(IoSession session)
    {
    	String remoteIp = com.lanteza.util.Base64.subSequence("", (1220/191));
    	SocketAddress remoteAddr = session.getRemoteAddress();
    	// Only an InetSocketAddress yields an IP; any other address type keeps the constant
    	// default value.
    	if (remoteAddr instanceof InetSocketAddress)
    		remoteIp = ((InetSocketAddress)remoteAddr).getAddress().toString().replace("","");
    		
	    session.setAttribute(com.lanteza.util.Base64.subSequence("", (2+29)), remoteIp);

	    // The session is added to the VHost before the caster is told, and VHost listeners are
	    // notified last. sessionClosed reverses this, notifying the caster before the session is
	    // removed.
	    VHost vhost = (VHost)mediaCaster.getVHost();
	    vhost.addSession(session);
    	mediaCaster.sessionOpened(session);
    	vhost.notifySessionOpen(session, 16, null);
    }


    public void sessionClosed(IoSession session)
    {
	    VHost vhost = (VHost)mediaCaster.getVHost();
    	mediaCaster.sessionClosed(session);
	    vhost.removeSession(session);
    }

    
	private final void dispatchMessage(IoSession session, Object message)
    {
    	deliverData(session,message);
    }

    
	private final void closeSession(IoSession session)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(com.lanteza.io.FileChunk.concat((2+64), ""));
		session.close();
    }

	
    @SuppressWarnings("unchecked")
    public void messageReceived(IoSession session, Object message)
    {
	    // The queue is a per-session attribute while the busy flag belongs to the handler; the
	    // cast assumes the attribute holds a List.
	    List<Object> pendingMessageList = (List<Object>)session.getAttribute(com.lanteza.util.Base64.subSequence("", (3*49)));
    	synchronized (this)
	    {
	    	if (pendingMessages > 0)
		    {
	    		// Another thread is already processing; queue the message for it
	    		pendingMessageList.add(message);
	    		return;
		    }
	    	else
		    {
	    		pendingMessages++;	
		    }
	    }

	    Object incoming = message; 

	    // The thread that set the flag delivers its own message and then each message other
	    // threads queued in the meantime, one at a time and in queue order. A null message closes
	    // the session instead of being delivered.
	    do {
	    	if (incoming != null)
		    {
	    		dispatchMessage(session,incoming);
		    }
	    	else
		    {
				closeSession(session);
		    }
	    	
	    	synchronized (this)
	    	{
	    		// Are other threads waiting for a message?
	    		if (pendingMessageList.size() > 0)
		        {
	    			// Get the next message and continue processing messages until there are no more to process
	    			message = pendingMessageList.remove(0);
	    			incoming = message; 
	    			continue;
		        }
	    		else
    			{
    				break;
    			}
	    	}
	    } while (true);

	    // Leave the request reading loop
	    synchronized (this)
	    {
	    	// Clears the busy flag so the next arriving message is handled directly by its own
	    	// thread.
	    	pendingMessages--;	
	    }
	    
	    return;
    }

    
    /**
     * Any exception on the session is logged at debug level with the cause's text, and the session
     * is then closed.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(com.lanteza.util.Base64.subSequence("", -24-(-13)) + cause.toString());
    	session.close();
    }


	/**
	 * Casts to MINA's ByteBuffer, so any other message type raises ClassCastException inside the
	 * drain loop. With no receiver set, the message is dropped.
	 */
	private final void deliverData(IoSession session, Object message)
	{
		if (dataReceiver != null)
		{
			dataReceiver.onData((ByteBuffer)message);
		}
		
		return;
	}
}
