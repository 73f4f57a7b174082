/*
 * A resource extended with stream mapping settings; the mapper fills streamName, id, positionCount
 * and type.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1L;
	int type = -1;
	int mode = 0;
	int state = 0;
	long keyRotateInterval = -1;
	long liveChunksPerKey = 0;
	long vodChunksPerKey = 0;
}
