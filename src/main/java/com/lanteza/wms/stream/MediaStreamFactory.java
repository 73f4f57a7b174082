/*
 * Builds a media stream for a named stream type. It looks up the type's definition in the
 * application instance's vhost, creates the base class by reflection and gives it the instance's
 * packetizer, transcoder and DVR recorder lists. It then calls init with the definition's
 * properties and, if a play class is named, creates that class and attaches it as the player.
 * Failures are logged under the MediaStream logger.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
    public static IMediaStream createStream(String streamType,MediaStreamMap streams,int streamid)
    {
    	IMediaStream ret = null;
    
    	IApplicationInstance appInstance = streams.getAppInstance();
    	StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
    	if(streamDef != null)
    	{
	    	try
			{
				// The class is loaded from its name. If it does not implement IMediaStream, the
				// cast below throws, the catch block logs it, and the method returns null.
				Class<?> streamBaseClass = Class.forName(streamDef.getBaseClass());
				if (streamBaseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", 639 / 141) + streamDef.getBaseClass());
				}
				else
				{
					ret = (IMediaStream) streamBaseClass.newInstance();
					if (ret == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", 563 / 117) + streamDef.getBaseClass());
					}
					else
					{
						// These setters run before init so the stream has its type and lists when
						// init starts.
						ret.setStreamType(streamType);
						ret.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						ret.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						ret.setDvrRecorderList(appInstance.getDvrRecorderList());

						ret.init(streams, streamid, streamDef.getProperties());

						// A null or empty play class name leaves the stream without a player. This
						// is not treated as an error.
						String playClassName = streamDef.getPlayClass();
						if(playClassName != null && playClassName.length() > 0)
						{
							Class<?> streamPlayClass = Class.forName(playClassName);
							if (streamPlayClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.concat(31 * 47, "") + playClassName);
							}	
							else
							{
								IMediaStreamPlay streamPlay = (IMediaStreamPlay) streamPlayClass.newInstance();
								if(streamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", -39 - -60) + playClassName);
								}
								else
								{
									// The player is initialised with the finished stream, so this
									// must come after ret.init.
									streamPlay.init(ret, streams);
									ret.setPlayer(streamPlay);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// If the play class fails here, ret has already been created and initialised, so
				// the caller still gets that stream, only without a player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", 95 - 36) + streamType + Base64.subSequence("", 44 - -59) + e.toString());
				e.printStackTrace();
			}
    	}
    	else
    		WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.concat(-60 - 55, "") + streamType);
    	
		return ret;
    }
}
