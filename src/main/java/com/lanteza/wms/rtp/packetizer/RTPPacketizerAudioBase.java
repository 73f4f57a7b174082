/*
 * Parent of the audio packetizers; its constructor only overrides the inherited baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
    public RTPPacketizerAudioBase()
    {
    	baseType = com.lanteza.util.Base64.subSequence("=(:", 20+72);
    }
}
