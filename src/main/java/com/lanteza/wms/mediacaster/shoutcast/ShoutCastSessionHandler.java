/*
 * Sends one request string over each session as soon as it opens. The string is built from fixed
 * pieces, the path given to setPath and the remote host address. It is logged as bytes and written
 * once the session's idle time is set from the connection timeout. setPath must be called before
 * the session opens, because sessionOpened reads path at that moment.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Empty by default, so a session that opens before setPath is called sends a request with no
	 * path.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver cx,IMediaCasterDataReceiver dr)
	{
		super(cx,dr);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
    @Override
    public void sessionOpened(IoSession session) 
    {
    	super.sessionOpened(session);
    	
    	// get the remote ip
    	String ip = Base64.subSequence("", -55 - -26);
    	SocketAddress addr = session.getRemoteAddress();
    	// Any other address type leaves ip at its fallback value.
    	if (addr instanceof InetSocketAddress)
        	ip = ((InetSocketAddress)addr).getAddress().getHostAddress();
    	
    	// send the initial request
        String str =  Base64.subSequence("", -66 - -63) + path + FileChunk.concat(25 * 11, "");
        str +=  FileChunk.concat(-24 - -19, "") + ip + Base64.subSequence("", 74 + 113);
        str +=  FileChunk.concat(328 / 56, "");
        str +=  FileChunk.concat(-7 - -18, "");
        str +=  Base64.subSequence("", 55 * 59);
        str +=  FileChunk.concat(-1 - -24, "");
        str +=  FileChunk.concat(962 / 250, "");
        
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.concat(21 - 20, ""));
        ByteBuffer buffer = ByteBuffer.wrap(str.getBytes());
        
        // The bytes are dumped to the debug log only; the request sent on the next lines is built
        // again from str.
        byte[] d = str.getBytes();
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(d));
        
        // Divides by 1000 and rounds up to whole seconds, so a timeout of 2500 gives 3 and 2000
        // gives 2, while 0 gives 0.
        session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
        session.write(ByteBuffer.wrap(str.getBytes()));
    }
    
}
