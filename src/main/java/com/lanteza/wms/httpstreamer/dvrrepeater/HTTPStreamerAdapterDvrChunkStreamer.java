/*
 * Serves HTTP requests for ranges of DVR chunks and also keeps the connections that carry them
 * alive or closes them. service handles requests of type 3 by retrying a stored pending request or
 * by checking idle time and the write backlog. It sends every other request to serviceMsg, which
 * records the close-on-idle flag and dispatches matching paths to onDvrChunk. onDvrChunk decodes a
 * header into a DvrStreamingURL and gets or creates an HTTP session, reusing one per app instance
 * through sessionIdMap. It validates that session, then collects the requested chunk types and
 * indexes from the DVR stream store, serializes them and writes them as the response body. The
 * timeouts read in init drive the idle logic in service.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter that is also its own session factory: onDvrChunk passes this to
 * getOrCreateSession, and createHTTPSessionInstance supplies HTTPStreamerSessionDvrChunk sessions.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Set to true in init when the class logger is at debug level; it gates every info-level trace
	 * in this class.
	 */
	protected boolean debugLog = false;

	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Maximum age in milliseconds of a pending request retried by service before it is dropped
	 * with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection flagged close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes a keep-alive connection. Also the stall limit
	 * when the write backlog stops shrinking.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Content type written on every chunk response; init may replace it from adapter properties.
	 */
	protected String chunkMimeType = FileChunk.concat(716 / 133, "");

	/**
	 * Maps an app instance context string to the HTTP session id created for it, so later chunk
	 * requests for that instance reuse the same session. Individual get and put calls are
	 * synchronized by the wrapper.
	 */
	protected Map<String, String> sessionIdMap = Collections.synchronizedMap(new HashMap<String, String>());

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	/**
	 * super.init() runs first so getProperties() is ready. Each property lookup then falls back to
	 * the field's current value, so the defaults above stay in force when a property is absent.
	 */
	public void init()
	{
		super.init();

		this.setSessionProtocol(5);
		
		// set me based on the media type you are supporting
		chunkMimeType = this.getProperties().getPropertyStr(FileChunk.concat(33 * 25, ""), chunkMimeType);

		requestTimeout = this.getProperties().getPropertyInt(Base64.subSequence("", 23 * 27), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence("", 51 * 9), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence("", 19 - -25), tcpKeepAliveTimeout);

		// enable debug logging when the logger is at debug level
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
		{
			this.debugLog = true;
		}
	}

	public boolean canHandle(String httpCommand)
	{
		boolean ret = false;
		int pos = httpCommand.indexOf("");
		if (pos >= 0)
			httpCommand = httpCommand.substring(0, pos);
		// The base class decides first; the substring test on the command only runs when the base
		// class rejects it.
		ret = super.canHandle(httpCommand);
		if (!ret)
			ret = httpCommand.indexOf(FileChunk.concat(45 * 9, "")) >= 0;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", 11 * 15) + httpCommand + Base64.subSequence("", 14 + 91) + ret);
		return ret;
	}

	/**
	 * Entry point per request. t1 is taken once and shared by all the timing checks below, so they
	 * measure against the same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long t1 = System.currentTimeMillis();
		// Type 3 requests bring no new HTTP request to serve here: they either retry a stored
		// pending request or run the idle and stall checks on this connection.
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 15 * 7));
			// The pending request is cleared before the retry, so if serviceMsg stores it again,
			// isPendingRequest() below shows that the retry is still waiting.
			RtmpRequestMessage pendingRequestMsg = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMsg != null) // call again with pending request
			{
				serviceMsg(t1, session, pendingRequestMsg, response);
				// Example: requestTimeout 8000, request created at 1000, t1 9500. The age is 8500
				// > 8000, so the pending request is discarded and the response becomes 404.
				if (rtmpSessionInfo.isPendingRequest() && (t1 - pendingRequestMsg.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.concat(45 - 14, "") + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since any read or write on this socket; used as the idle time in
				// both close checks.
				long tmpTCPTTL = t1 - session.getLastIoTime();
				boolean doClose = false;
				long lastBytesToWriteBytes = session.getScheduledWriteBytes();
				// A zero scheduled-write count means all queued data has been flushed to the
				// client.
				if (lastBytesToWriteBytes <= 0) // no pending data to send to client
				{
					// -1 marks that no backlog sample is held, so the stall check below starts
					// over once data is queued again.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle()) // force close on complete
					{
						// Example with defaults: a close-on-idle connection idle 600 ms closes
						// (600 >= 500), while a keep-alive connection idle 600 ms stays open until
						// 5000 ms.
						if (tmpTCPTTL >= tcpTimeToLive)
						{
							// doClose stays false on this path, so the HTTP sessions below are
							// still touched after this close.
							session.close();
						}
					}
					else // normal keep-alive time
					{
						if (tmpTCPTTL >= tcpKeepAliveTimeout)
						{
							doClose = true;
							session.close();
						}
					}
				}
				else // still writing data to client
				{
					// protect against network failure closing the connection when no packets are being sent and scheduledWriteBytes are not changing
					long lastPendingBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// An unchanged backlog since the last sample means nothing is draining.
					// Example: 4096 bytes sampled at 10000 and still 4096 at 15500 gives 5500 >
					// 5000, so the connection is closed.
					if (lastPendingBytesToWriteBytes != -1 && lastPendingBytesToWriteBytes == lastBytesToWriteBytes)
					{
						if ((t1 - lastBytesToWriteTC) > tcpKeepAliveTimeout)
						{
							doClose = true;
							session.close();
						}
					}
					else
					{
						// The backlog changed or this is the first sample, so the size and time
						// are stored and the stall timer restarts.
						rtmpSessionInfo.setLastBytesToWriteBytes(lastBytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(t1);
					}
				}

				// Touching each HTTP session registered on this connection keeps them alive while
				// the connection stays open.
				if (!doClose)
				{
					for (IHTTPStreamerSession httpstreamerSession : rtmpSessionInfo.getHTTPSession())
					{
						httpstreamerSession.touch(t1);
					}
				}
			}
		}
		else
		{
			serviceMsg(t1, session, request, response);
		}
	}

	/**
	 * Exceptions are logged and swallowed, so a failure here leaves the response untouched rather
	 * than propagating to the caller.
	 */
	public void serviceMsg(long t1, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 42 + 66));

			String connectAppName = request.getPath();

			// Removes exactly one trailing character when the path ends with the given suffix.
			if (connectAppName.endsWith(Base64.subSequence("", 61 - -47)))
				connectAppName = connectAppName.substring(0, connectAppName.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.concat(1006 / 210, "") + connectAppName);

			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			// The header is compared case-insensitively with a fixed value. The result is saved on
			// the session info and read by service to choose tcpTimeToLive over
			// tcpKeepAliveTimeout.
			String connectionHeader = httpReq.getHeader(Base64.subSequence("", 50 + 70));
			boolean is1_0_close = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.concat(43 * 5, "")))
				is1_0_close = true;
			rtmpSessionInfo.setCloseOnIdle(is1_0_close);

			int sessionPos = connectAppName.indexOf("");
			if (sessionPos >= 0)
				connectAppName = connectAppName.substring(0, sessionPos);

			// Only paths ending with this marker reach onDvrChunk; other paths get no response
			// code from this method.
			if (connectAppName.endsWith(FileChunk.concat(13 * 15, "")))
			{
				onDvrChunk(t1, session, vhost, httpReq, httpResp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(-25 - -43, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * ret becomes true once a response code or body has been decided. If it is still false at the
	 * end, the request falls back to 404, or is stored as pending when pendingData is set.
	 */
	public void onDvrChunk(long t1, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean ret = false;
		boolean pendingData = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.concat(76 + 23, ""));

		int cntout = 0;

		try
		{
			// The chunk request URL comes URL-encoded in a request header. Without that header
			// nothing is set and the fallback gives 404.
			String dvrStreamingURLStr = req.getHeader(FileChunk.concat(23 * 63, ""));
			if(dvrStreamingURLStr != null)
			{
				dvrStreamingURLStr = HTTPStreamerUtils.urlDecode(dvrStreamingURLStr);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(-63 - 45, ""), Base64.subSequence("", 2 + 49), dvrStreamingURLStr));
				
				DvrStreamingURL dvrStreamingURL = new DvrStreamingURL(dvrStreamingURLStr, 2);
				
				String appName = dvrStreamingURL.getAppName();
				String appInstanceName = dvrStreamingURL.getAppInstanceName();
				
				String streamName = dvrStreamingURL.getStreamName();
				// The base stream name feeds the domain string and stream name resolution. The
				// full streamName is used for the stream manager and store lookups.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				
				String queryStrFrom2ndPart = dvrStreamingURL.getQueryStr();
				
				String adapterName = this.getAdapterName();
				
				IHTTPStreamerApplicationContext httpstreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName , true);
				// With no application context, ret stays false, so the client receives the 404
				// fallback.
				if (httpstreamerAppContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(1277 / 246, ""), Base64.subSequence("", 113 - 58), dvrStreamingURLStr, adapterName));
				else
				{	
					IApplicationInstance appInstance = httpstreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
					boolean checkStreamManager = true;
					boolean isRepeater = isRepeater(appInstance);
					String dvrid = determineDvrId(checkStreamManager,isRepeater);
	
					DvrChunkFragmentId dvrChunkFragmentId = DvrChunkFragmentId.parseURL(dvrStreamingURLStr);
	
					// Null on the first request for this app instance. getOrCreateSession then
					// creates a session, and its id is cached below for later requests.
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, httpstreamerAppContext, sessionId, streamDomainStr, httpstreamerAppContext.isHTTPOriginOn());
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
					boolean didCreate = sessionResponse.didCreate;
	
					if (didCreate)
						sessionIdMap.put(appInstance.getContextStr(),httpSession.getSessionId());
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, baseStreamName);
	
					boolean isNewStream = true;
					if (httpSession != null)
					{
						// Validation runs only until the session is marked valid, so later
						// requests skip markSessionValid.
						if (!httpSession.isValidated())
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStrFrom2ndPart, Base64.subSequence("", 63 * 11), httpSession, req.getRemoteAddr());
	
						httpSession.touch(t1);
	
						isNewStream = httpSession.isActive();
	
						// Registering the session on the connection lets service touch it during
						// later idle checks.
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
	
					// A session that still fails validation is refused with 403.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence("", 617 / 95));
						resp.setResponseCode(403);
						ret = true;
					}
					else
					{
						if (didCreate)
						{
							notifySessionCreate(httpSession, appInstance);
						}
	
						// check to be sure the client can use this stream
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpstreamerAppContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 27 - -26), Base64.subSequence("", 44 - -36), dvrStreamingURLStr, streamDomainStr));
							resp.setResponseCode(403);
							ret = true;
						}
						else if (isNewStream)
						{
							// A session that is not accepted is refused with 403 before any stream
							// lookup.
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(955 / 205, ""), FileChunk.concat(-48 - 50, ""), dvrStreamingURLStr));
								resp.setResponseCode(403);
								ret = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.concat(873 / 138, "") + dvrStreamingURLStr + Base64.subSequence("", 37 * 63) + httpSession.getSessionId() + Base64.subSequence("", 53 - -5)
										+ httpSession.getRedirectSessionURL());
	
								// The redirect writes its own response, so ret is set and no chunk
								// data is sent.
								httpSession.doSessionRedirect(resp);
	
								ret = true;
							}
							else
							{
								IDvrStreamManager streamManager = getStreamManager(appInstance, dvrid, streamName);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(48 - -17, ""), Base64.subSequence("", 44 - -54), dvrStreamingURLStr, streamName));
									resp.setResponseCode(403);
									ret = true;
								}
								else
								{
									// The fragment id parsed from the URL supplies the chunk types
									// and an inclusive index range.
									ArrayList<Integer> types = dvrChunkFragmentId.getTypes();
									int startIndex = dvrChunkFragmentId.getStartIndex();
									int endIndex = dvrChunkFragmentId.getEndIndex();
									
									if(!canRepeat(streamManager, streamName, types, startIndex, endIndex))
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(1146 / 223, ""), FileChunk.concat(889 / 208, ""), dvrStreamingURLStr, streamName));
										resp.setResponseCode(403);
										ret = true;
									}
									else
									{
									
										DvrRawChunksHolder rawChunksHolder = collectRawChunks(streamManager, streamName, types, startIndex, endIndex);
										// An empty holder also results when every requested chunk
										// is missing from the store, and that too gives 403.
										if ((rawChunksHolder == null)|| (rawChunksHolder.getNumberChunks()<=0))
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(13 * 43, ""), Base64.subSequence("", 669 / 122), dvrStreamingURLStr, streamName, startIndex, endIndex));
											resp.setResponseCode(403);
											ret = true;
										}
										else
										{
											// checkAndSetPlayLogged returns true after its first
											// call, so the play event is logged once per session.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.subSequence("", 606 / 117), "", 200, httpSession.getStreamName());
	
											resp.setHeader(Base64.subSequence("", 5 * 25), chunkMimeType);
											// The cast requires the application context to be
											// HTTPStreamerApplicationContextDvrChunkStreamer.
											// Otherwise the exception is caught below and the
											// request ends with 404.
											String cacheControl = ((HTTPStreamerApplicationContextDvrChunkStreamer) httpstreamerAppContext).getCacheControl();
											resp.setHeader(Base64.subSequence("", 71 + 51), cacheControl);
											resp.setHeader(Base64.subSequence("", 1165 / 207), getHTTPDate());
											OutputStream out = resp.getOutputStream();
											IFasterByteArrayWriteReference fout = null;
											// When the output stream supports it, the byte array
											// is handed over through the faster write reference
											// instead of OutputStream.write.
											if (out instanceof IFasterByteArrayWriteReference)
												fout = (IFasterByteArrayWriteReference) out;
	
											// A null serialization is refused with 403 even though
											// chunks were collected.
											byte[] buf = rawChunksHolder.serialize();
											
											if (buf == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(256 / 80, ""),
													FileChunk.concat(60 - -35, ""), dvrStreamingURLStr, streamName, startIndex, endIndex));
												resp.setResponseCode(403);
												ret = true;
											}
											else
											{
												
												if (fout != null)
													fout.write(buf, 0, buf.length, true);
												else
													out.write(buf, 0, buf.length);
	
												cntout += buf.length;
	
												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
													{
														stream.getMediaIOPerformance().incrementMessagesOut(cntout, 1);
													}
													
													// The stream counter gets only the payload, while
													// the session counter also includes headers.
													// Example: 10000 payload bytes and a 250-byte header
													// add 10000 to the stream and 10250 to the session.
													cntout = cntout + resp.getHeaderSize();
													httpSession.getIOPerformanceCounter().incrementMessagesOut(cntout, 1);
												}
	
												ret = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 26 + 95) + e.toString());
			e.printStackTrace();
		}

		// Any path that did not set ret ends here, including exceptions caught above.
		if (!ret)
		{
			if (pendingData)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	// called to generate a domain name which will be used to see if the session can be reused
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// use vhost+appInstance
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Checks that the DVR stream store for the stream exists and, if it is encrypted,
	 * that a repeater shared secret is configured.
	 * @param chunkTypes  List of desired chunk types.
	 * @param startIndex  Start index in the requested range.
	 * @param endIndex 	  End index in the requested range.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkTypes, int startIndex, int endIndex)
	{
		// Returns false when the store for streamName is missing. It also returns false when the
		// store is encrypted and the manager has an empty repeater shared secret. Otherwise it
		// returns true.
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.subSequence("", 125 + 82),
							Base64.subSequence("", 528 / 137), streamManager.getContextStr()+""+streamName,startIndex,endIndex));

		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 56 - -25), FileChunk.concat(61 * 29, ""), streamManager.getContextStr()+""+streamName));
			return false;
		}
		else 
		{
			// we need a sharedsecret
			if(streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", 453 / 116), FileChunk.concat(58 - -6, ""), streamStore.getContextStr()));
				return false;
			}
			else
				return true;
		}
	}

	/**
	 * Collect chunks from DVR stream store and add them to the raw chunk holder.
	 * @param chunkTypes  List of desired chunk types to collect.
	 * @param startIndex  Start index in the range to collect.
	 * @param endIndex 	  End index in the range to collect.
	 */
	private final DvrRawChunksHolder collectRawChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkTypes,
			int startIndex, int endIndex)
	{
		// Walks the inclusive range with indexes outer and types inner. For types [a, b] and range
		// 3..4, the holder gets (a,3), (b,3), (a,4), (b,4). A start above the end yields an empty
		// holder.
		if(streamManager == null)
			return null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.subSequence("", 45 + 32),
							Base64.subSequence("", 1 - 23), streamManager.getContextStr()+""+streamName,startIndex,endIndex));
		
		DvrChunk dvrChunk = null;
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(67 + 110, ""), Base64.subSequence("", 47 * 9), streamManager.getContextStr()+""+streamName));
			return null;
		}

		DvrRawChunksHolder rawChunksHolder = new DvrRawChunksHolder();
		
		try
		{
			for (int index = startIndex; index <= endIndex; index++)
			{
				for (int type : chunkTypes){
					dvrChunk = streamStore.getDvrChunkByIndex(type, index);
					
					if (dvrChunk == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(21 + 124, ""),
								FileChunk.concat(-58 + 119, ""), 
								 streamStore.getContextStr(), type, index));
						// A missing chunk is logged and skipped, so the response can carry fewer
						// blocks than were requested.
						continue;
					}
					// append data to stream
					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(1205 / 203, ""), FileChunk.concat(256 / 67, ""), type, index));
	
					addChunkToHolder(rawChunksHolder, type , index, dvrChunk);
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops collection but keeps the blocks already added, so a partial
			// holder is still returned and sent.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(21 * 41, ""),
					FileChunk.concat(1064 / 241, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		// log the number of chunks repeated
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", 96 - 3) + rawChunksHolder + Base64.subSequence("", 617 / 99) + rawChunksHolder.getNumberChunks());
		}
		
		return rawChunksHolder;
	}
	
	private final IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrid, String streamName)
	{
		IDvrStreamManager streamManager = null;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 519 / 120), Base64.subSequence("", 33 - -54), appInstance.getContextStr()+""+streamName));

		boolean canBeInvalid = true;
		// canBeInvalid is passed as true to the utility lookup. A null manager is answered by
		// onDvrChunk with 403.
		streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrid, streamName, canBeInvalid);

		return streamManager;
	}

	private final void addChunkToHolder(DvrRawChunksHolder holder, int type, int index,
			DvrChunk chunk)
	{
		// Each block records the chunk's type and index together with the chunk, in the order
		// collectRawChunks visits them.
		holder.addChunk(new DvrRawChunkBlock(type, index, chunk));
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Factory method for the session type this adapter uses when a new HTTP session must be
		// created.
		return new HTTPStreamerSessionDvrChunk();
	}

}
