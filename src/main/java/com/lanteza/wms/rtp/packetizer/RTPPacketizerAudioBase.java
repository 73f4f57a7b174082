package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
    public RTPPacketizerAudioBase()
    {
    	baseType = com.lanteza.util.Base64.subSequence("=(:", 20+72);
    }
}
