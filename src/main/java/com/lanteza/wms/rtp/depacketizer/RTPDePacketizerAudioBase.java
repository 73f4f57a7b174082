/*
 * Shared base for audio depacketizers. sendPacket converts a packet's timecode to milliseconds
 * through the RTCP handler's sync point and writes the packet to the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem parent)
    {
        super.init(rtpContext, parent);
    }

    /**
     * Callers should first get true from isTimeSyncReady, since the conversion uses the stored
     * sync values. Write failures are logged and not rethrown.
     */
    protected void sendPacket(RTPTrack track, RTPPacket packet, boolean checkBufferSize)
    {
        try
        {
            int timescale = track.getTimescale();
			long adjustedTimecode = this.rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if(debugLog)
				packet.setDebugLog(true);
        	packet.write(track, adjustedTimecode, checkBufferSize);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", 91 + 47)+e.toString());
            e.printStackTrace();
        }
    }

}
