/*
 * Holds the settings and shared state for one parse: an index reader, its buffer size, a reference
 * count, a client id, flags choosing which tracks to parse, and a running track counter. Fields
 * are package-private, so code in this package can read them directly as well as through the
 * accessors.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
    IRandomAccessReader indexFilePtr = null;
    /**
     * Defaults to 65536 bytes.
     */
    int indexBufferSize = 64 * 1024;
    int indexRefCount = 0;
    int clientId = 0;
    /**
     * Both video and audio tracks are parsed unless a setter turns one off.
     */
    boolean parseVideoTrack = true;
    boolean parseAudioTrack = true;
    
    int trackIndex = 0;
    
    public QTParseContext()
    {
    }

    /**
     * Returns the current index and then increments it, so successive calls yield 0, 1, 2.
     */
    public int getAndIncTrackIndex()
    {
    	return trackIndex++;
    }
    
    public IRandomAccessReader getIndexFilePtr()
    {
        return indexFilePtr;
    }

    public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
    {
        this.indexFilePtr = indexFilePtr;
    }

    public int getIndexRefCount()
    {
        return indexRefCount;
    }

    public void setIndexRefCount(int refCount)
    {
        this.indexRefCount = refCount;
    }

    /**
     * Pre-increments, so from 0 this returns 1; setIndexRefCount overwrites the count outright.
     */
    public int incIndexRefCount()
    {
        return ++indexRefCount;
    }

    public int getIndexBufferSize()
    {
        return indexBufferSize;
    }

    public void setIndexBufferSize(int indexBufferSize)
    {
        this.indexBufferSize = indexBufferSize;
    }

    public int getClientId()
    {
        return clientId;
    }

    public void setClientId(int clientId)
    {
        this.clientId = clientId;
    }

    public boolean isParseVideoTrack()
    {
        return parseVideoTrack;
    }

    public void setParseVideoTrack(boolean parseVideoTrack)
    {
        this.parseVideoTrack = parseVideoTrack;
    }

    public boolean isParseAudioTrack()
    {
        return parseAudioTrack;
    }

    public void setParseAudioTrack(boolean parseAudioTrack)
    {
        this.parseAudioTrack = parseAudioTrack;
    }
}
