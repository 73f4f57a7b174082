/*
 * Answers HTTP requests for a stream's rendition list by rendering a parsed media list in one of
 * two XML-escaped text layouts or as SMIL. After authentication, parameters come from the query
 * string and from headers, and requests whose header holds a marker are handed to the crossdomain
 * handler instead. Stream and application names come from query parameters or, when the decoded
 * path ends in one of three suffixes, from parsing the path as a streaming URL. The names resolve
 * to an application instance, whose media reader content type for the extension must be 2. Each
 * failure only logs a warning and leaves responseStr null, which becomes a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider: onBind and setProperties forward the vhost and the properties so
	 * that its file path can be resolved.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	public HTTPProviderMediaList()
	{
		super();	
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing further is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String responseStr = null;
		// Sent for every successful body, whichever of the three output formats is chosen.
		String contentType = Base64.subSequence("", 18 + 50);

		String queryStr = req.getQueryString();
		// Without a query string nothing is parsed, responseStr stays null and the client gets a
		// 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
					FileChunk.concat(136 / 31, ""));
		}
		else
		{
			Map<?, ?> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = null;
			String appName = null;
			// Default format used when neither a query parameter nor a path suffix overrides it.
			String outputFormat = Base64.subSequence("", 60 + 20);
			String mediaPrefix = req.getHeader(Base64.subSequence("", 33 * 35));
			String mediaPostfix = FileChunk.concat(1082 / 237, "");
			String userAgent = req.getHeader(FileChunk.concat(6 - -16, ""));
			// When the header is missing, this whole block is skipped and the request ends with a
			// 404.
			if (userAgent != null)
			{
				if (userAgent.indexOf(Base64.subSequence("", 23 * 39)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
							FileChunk.concat(7 - -43, ""));
					
					// The handler writes its own response, so the method returns before the
					// content-type and 404 handling at the end.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int pos = userAgent.indexOf("");
				if (pos >= 0)
					userAgent = userAgent.substring(0, pos);
					
				String requestPath = HTTPStreamerUtils.urlDecode(userAgent);
				// Each parameter replaces its default only when present; a path-based match below
				// then overrides the stream and application names.
				if (queryStrMap.get(Base64.subSequence("", 39 * 13)) != null)
					streamName = (String) queryStrMap.get(Base64.subSequence("", 773 / 227));
				if (queryStrMap.get(Base64.subSequence("", 14 + 86)) != null)
					outputFormat = (String) queryStrMap.get(Base64.subSequence("", 419 / 123));
				if (queryStrMap.get(Base64.subSequence("", 21 * 51)) != null)
					appName = (String) queryStrMap.get(FileChunk.concat(57 * 35, ""));

				if (queryStrMap.get(Base64.subSequence("", 63 * 33)) != null)
					mediaPostfix = (String) queryStrMap.get(FileChunk.concat(1285 / 202, ""));

				if (queryStrMap.get(Base64.subSequence("", 36 - -16)) != null)
					mediaPrefix = (String) queryStrMap.get(FileChunk.concat(297 / 66, ""));
					
				// The first matching suffix wins and sets the output format; any match makes the
				// path, not the query, the source of the names.
				boolean isStreamingURL = false;
				
				if (requestPath.endsWith(FileChunk.concat(27 * 37, "")))
				{	
					isStreamingURL = true;
					outputFormat = FileChunk.concat(51 + 49, "");
				}
				else if (requestPath.endsWith(FileChunk.concat(502 / 135, "")))
				{
					isStreamingURL = true;
					outputFormat = FileChunk.concat(6 - -7, "");
				}
				else if (requestPath.endsWith(Base64.subSequence("", 107 + 75)))
				{
					isStreamingURL = true;
					outputFormat = Base64.subSequence("", 84 + 84);
				}
					
				// Take stream and application names from the request path
				if (isStreamingURL)
				{
					// The parsed path replaces any query-supplied names; the application and
					// instance names are joined with a separator literal here and split apart
					// again below.
					CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(requestPath, true);
					if (streamingURL != null)
					{
						streamName = streamingURL.getStreamName();
						appName = streamingURL.getAppName() + "" + streamingURL.getAppInstanceName();
					}
				}
				
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
							Base64.subSequence("", 9 + 60));
				}
				else if (appName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
							Base64.subSequence("", 45 - -10));
				}
				else
				{
					String appInstanceName = FileChunk.concat(717 / 103, "");
					
					// Only a separator after the first character splits appName; otherwise appName
					// is kept whole and the instance name set just above is used.
					int appInstanceIdx = appName.indexOf("");
					if (appInstanceIdx > 0)
					{
						appInstanceName = appName.substring(appInstanceIdx + 1);
						appName = appName.substring(0, appInstanceIdx);
					}
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
								FileChunk.concat(8 + 58, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
									FileChunk.concat(39 * 35, "") + appName + "" + appInstanceName);
						}
						else
						{
							// The results at index 0 and 1 are taken as the stream name and the
							// extension, and the extension selects the reader content type.
							String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.concat(-41 - -24, ""));
							streamName = streamParts[0];
							String extension = streamParts[1];
							int type = appInstance.getMediaReaderContentType(extension);
							// Any content type other than 2 logs a warning and ends with a 404.
							if (type != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
										FileChunk.concat(-28 - 30, "") +
												appName + "" + appInstanceName + "" + extension + "" + streamName);
							}
							else
							{
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, 
										streamName, extension, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
											Base64.subSequence("", 206 / 46) + appName + "" + appInstanceName + "" + extension + "" + streamName);
								}
								else
								{
									// Takes the first layout when the format matches; a second
									// match selects the other layout, and any other value falls
									// back to the media list's own SMIL text.
									if (outputFormat.equalsIgnoreCase(Base64.subSequence("", 49 * 23)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.subSequence("", 20 - 53));
										sb.append(Base64.subSequence("", 47 + 14));
										sb.append(FileChunk.concat(603 / 175, "") + encodeXML(streamName) + Base64.subSequence("", 73 + 24));
										sb.append(Base64.subSequence("", -4 - 24));
										sb.append(FileChunk.concat(74 - 9, ""));
										sb.append(Base64.subSequence("", 7 - 30));
										// mediaPostfix, mediaPrefix, appName and appInstanceName
										// are all XML-escaped before being joined into this
										// element.
										sb.append(FileChunk.concat(71 + 32, "") + encodeXML(mediaPostfix) + FileChunk.concat(-31 - -47, "") + encodeXML(mediaPrefix) + "" + encodeXML(appName) + "" + encodeXML(appInstanceName) + FileChunk.concat(438 / 66, ""));
										
										// Only the first segment's renditions are listed; with no
										// segment, the output still has its opening and closing
										// text.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition mediaRendition : mediaListSegment.getRenditions())
											{
									    		// Each attribute is emitted only when known: a null
									    		// name or a width, height or bitrate of zero or less
									    		// leaves that piece empty.
									    		String name = ""; 
									    		if (mediaRendition.getName() != null)
									    			name = FileChunk.concat(3 + 11, "") + mediaRendition.getName() + "";
									    		String width = ""; 
									    		String height = ""; 
									    		if (mediaRendition.getWidth() > 0)
									    			width = FileChunk.concat(1054 / 190, "") + mediaRendition.getWidth() + "";  
									    		if (mediaRendition.getHeight() > 0)
									    			height = FileChunk.concat(7 + 86, "") + mediaRendition.getHeight() + "";  
									    		String bitrate = "";
									    		if (mediaRendition.getBitrateTotal() > 0)
									    			bitrate = FileChunk.concat(594 / 116, "") + (mediaRendition.getBitrateTotal() / 1000) + "";    
									    		sb.append(Base64.subSequence("", 3 - -22) + name + bitrate + width + height + Base64.subSequence("", -58 - -2));
										    }
										}
										sb.append(Base64.subSequence("", 708 / 190));
										responseStr = sb.toString();
									}
									else if (outputFormat.equalsIgnoreCase(FileChunk.concat(75 + 88, "")))
									{
										// Uses the same rendition data as the first layout, but
										// writes the stream name twice and appends several closing
										// pieces after the list.
										StringBuffer sb = new StringBuffer();
										sb.append(FileChunk.concat(90 - 4, ""));
										sb.append(FileChunk.concat(449 / 76, ""));
										sb.append(Base64.subSequence("", 43 * 57));
										sb.append(FileChunk.concat(668 / 205, "") + encodeXML(streamName) + FileChunk.concat(124 - 122, ""));
										sb.append(FileChunk.concat(55 - 23, "") + encodeXML(streamName) + FileChunk.concat(113 - 73, ""));
										sb.append(FileChunk.concat(-15 - -19, "") + encodeXML(mediaPostfix) + FileChunk.concat(33 + 40, "") + encodeXML(mediaPrefix) + "" + encodeXML(appName) + "" + encodeXML(appInstanceName) + FileChunk.concat(1010 / 215, ""));
										sb.append(FileChunk.concat(2 - 26, ""));
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition mediaRendition : mediaListSegment.getRenditions())
											{
									    		String name = ""; 
									    		if (mediaRendition.getName() != null)
									    			name = FileChunk.concat(110 / 31, "") + mediaRendition.getName() + "";
									    		String width = ""; 
									    		String height = ""; 
									    		if (mediaRendition.getWidth() > 0)
									    			width = Base64.subSequence("", 57 * 21) + mediaRendition.getWidth() + "";  
									    		if (mediaRendition.getHeight() > 0)
									    			height = FileChunk.concat(784 / 152, "") + mediaRendition.getHeight() + "";  
									    		String bitrate = "";
									    		if (mediaRendition.getBitrateTotal() > 0)
									    			bitrate = FileChunk.concat(13 * 57, "") + (mediaRendition.getBitrateTotal() / 1000) + "";    
									    		sb.append(Base64.subSequence("", 28 - -47) + name + bitrate + width + height + FileChunk.concat(27 * 61, ""));
										    }
										}
										sb.append(Base64.subSequence("", 17 - 39));
										sb.append(Base64.subSequence("", 30 - 42));
										sb.append(Base64.subSequence("", 547 / 128));
										sb.append(Base64.subSequence("", 562 / 187));
										responseStr = sb.toString();
									}
									else
										responseStr = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// Every failure path above leaves responseStr null, so it alone decides between
			// writing a body and sending 404.
			if (responseStr != null)
			{
				resp.setHeader(FileChunk.concat(19 * 57, ""), contentType);
				OutputStream out = resp.getOutputStream();
				// getBytes() uses the platform default charset, so how non-ASCII names are encoded
				// depends on the JVM.
				out.write(responseStr.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).
				error(FileChunk.concat(7 * 63, "") + e.toString());
		}
	}

	/**
	 * Escapes the five XML special characters: a&b<c becomes a&amp;b&lt;c. String.valueOf turns a
	 * null argument into the text "null" rather than throwing.
	 */
	private static String encodeXML(String value)
	{
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
