package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * Demux encoder for outgoing `ByteBuffer` messages that passes each buffer to the output
 * unchanged. `getMessageTypes` declares `ByteBuffer` as the only handled type, and the demuxing
 * codec factory uses that to pick this encoder.
 */
public class MediaCasterEncoder implements MessageEncoder
{
    private static final Set messageTypes;

    /**
     * Built once per class and wrapped as unmodifiable, so every call to `getMessageTypes` returns
     * the same one-element set.
     */
    static
    {
        Set set = new HashSet();
        set.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(set);
    }
    
    public MediaCasterEncoder()
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence("", 968/144));
    }
    
	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.demux.MessageEncoder#encode(org.apache.mina.common.IoSession, java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
	 */
	@Override
	public void encode(IoSession session, Object msg, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.concat(39*17, ""));
		out.write((ByteBuffer)msg);
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.demux.MessageEncoder#getMessageTypes()
	 */
	@Override
	public Set getMessageTypes()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.subSequence("", 53*61));
		return messageTypes;
	}
}
