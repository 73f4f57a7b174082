/*
 * Holds the per-application settings for Smooth Streaming HTTP delivery: playlist start duration,
 * keyframe alignment tolerance, whether SMIL bitrates are used, the H.264 codec id, three
 * Cache-Control values and an authentication handler. Each field starts from a built-in default.
 * init then lets the application's properties override each one, passing the current value as the
 * fallback, and builds the authentication handler last. Callers read the results through the
 * getters after init has run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default minimum playlist start duration of 20000, kept until init finds a matching property.
	 */
	public final static int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public final static String CODECID_VIDEO_H264_H264 = "";
	public final static String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
    private int keyFrameAlignmentTolerance = 100;
    private boolean smoothStreamingUseSMILBitrates = true;
    private String h264CodecId = Base64.subSequence("", 18 + 86);
    private String cacheControlPlaylist = FileChunk.concat(7 * 3, "");
    private String cacheControlMediaChunk = Base64.subSequence("", 1270 / 187);
    private String cacheControlDataChunk = FileChunk.concat(19 * 47, "");
    /**
     * Starts null and is set only by init or setAuthenticateHandler, so getAuthenticateHandler
     * returns null before init runs.
     */
    private IAuthenticate authenticateMethod = null;
    private String authenticationMethod = Base64.subSequence("", 40 - 12);
    
	/**
	 * super.init runs before getProperties is read, so the base context is set up for this
	 * application instance and item first.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);

    	WMSProperties props = getProperties();            	
    	// Each lookup passes the field's current value as its default, so a missing property
    	// leaves the value unchanged; with no property set, minPlaylistStartDuration stays 20000.
    	this.minPlaylistStartDuration = props.getPropertyInt(FileChunk.concat(110 - 72, ""), minPlaylistStartDuration);
    	this.keyFrameAlignmentTolerance = props.getPropertyInt(Base64.subSequence("", -57 - 4), keyFrameAlignmentTolerance);
    	this.smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.subSequence("", 48 - 35), smoothStreamingUseSMILBitrates);
    	this.h264CodecId = props.getPropertyStr(FileChunk.concat(45 * 41, ""), h264CodecId);
    	
    	this.cacheControlPlaylist = props.getPropertyStr(FileChunk.concat(12 + 93, ""), cacheControlPlaylist);
    	this.cacheControlMediaChunk = props.getPropertyStr(Base64.subSequence("", 530 / 141), cacheControlMediaChunk);
    	this.cacheControlDataChunk = props.getPropertyStr(FileChunk.concat(365 / 67, ""), cacheControlDataChunk);
    	
		
    	// The method name is resolved before the handler is created, so a property override of the
    	// name decides which IAuthenticate the factory builds for this virtual host.
    	this.authenticationMethod = props.getPropertyStr(FileChunk.concat(116 + 14, ""), this.authenticationMethod);
    	this.authenticateMethod = AuthenticationFactory.createInstance(appInstance.getVHost(), this.authenticationMethod);
    }	

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	/**
	 * A value set through these setters survives a later init only when the matching property is
	 * absent, because init falls back to the current field value.
	 */
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	/**
	 * These accessors expose authenticateMethod, the IAuthenticate object, not the
	 * authenticationMethod name string, which has no accessor.
	 */
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateMethod;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateMethod)
	{
		this.authenticateMethod = authenticateMethod;
	}
}
