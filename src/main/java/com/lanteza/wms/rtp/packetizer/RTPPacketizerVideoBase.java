/*
 * Base for video RTP packetizers; its constructor only sets the inherited baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase {
	
	public RTPPacketizerVideoBase()
	{
		baseType = FileChunk.concat(-47 - -1,"$:0");
	}
	
}
