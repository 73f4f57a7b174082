/*
 * Handles client stream commands that arrive as AMF parameter lists: creating, initialising,
 * releasing and deleting numbered streams, publishing, playing, seeking and pausing, and answering
 * queries such as client id, version, stream length and bitrate. Each static handler receives the
 * client, the request, whose getSrc() gives the stream id the message arrived on, and the params
 * list, where index 3 is the first argument read. Handlers find streams in the application
 * instance's MediaStreamMap and lock a stream object while changing its state. They answer either
 * with sendResult or by queuing ResponseFunction status messages on the client's
 * ResponseFunctions. Stream names are split by ModuleUtils.decodeStreamExtension into a bare name
 * and an extension, and play names first pass through the application's play-alias resolution,
 * where a null result stops the request.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * RTMP hooks for streaming communication with the streaming server.
 * 
 * Utility methods for streaming.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * RTMP hook to create a new stream
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The map hands out the next free index for this client, and getStream is then called with
		// the flag true, as initStream does after removing an old entry. The id is stored as the
		// last stream id and sent back even when no stream object came back, so getLastStreamId
		// reports it either way.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamid, true);
		// Logging happens only for a found stream on a client that is still connected; the reply
		// below is sent in every case.
		if (stream != null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(61 * 5, ""), "", 200, FileChunk.concat(-45 - -13, "") + client.getStreamType() + FileChunk.concat(120 + 27, "") + streamid);
		}
		((Client) client).setLastStreamId(streamid);
		sendResult(client, params, streamid);
	}

	/**
	 * RTMP hook to init a stream
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		// The id is read from argument 3 only when it is an AMF number, and the Double is
		// truncated, so 3.9 becomes 3. A missing or non-numeric argument leaves 0, and the check
		// below then makes the call do nothing.
		int streamid = 0;
		if (params.size() >= 4)
		{
			AMFData item3 = params.get(3);
			if (item3.getType() == AMFData.DATA_TYPE_NUMBER)
				streamid = ((Double) item3.getValue()).intValue();
		}

		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			// An existing stream under the same id is closed and removed first, so the following
			// getStream call with the true flag does not return the old stream with its old state.
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, streamid);
			}
			// The id becomes the client's last stream id only if a stream came back; otherwise the
			// previous value is kept.
			stream = streams.getStream(client, streamid, true);
			if (stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 79 + 110), "", 200, FileChunk.concat(-32 - -31, "") + client.getStreamType() + Base64.subSequence("", 75 + 109) + streamid);
				((Client) client).setLastStreamId(streamid);
			}
		}
	}

	/**
	 * RTMP hook to release a stream
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String query = Base64.subSequence("", 3 - 16);

		if (params.size() >= 4)
		{
			// The name comes from argument 3; with fewer than four params nothing at all is
			// released.
			String streamNameFull = getParamString(params, 3); // with extension
			MediaStreamMap streams = getAppInstance(client).getStreams();

			String fileExt = null;
			String extraQuery = "";
			String defaultStreamExt = Base64.subSequence("", 25 + 36);

			if (streamNameFull != null)
			{
				// decodeStreamExtension returns the bare name at index 0 and the extension at
				// index 1, and defaultStreamExt is used when the name carries none.
				String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameFull, defaultStreamExt);
				streamName = streamArgs[0];
				fileExt = streamArgs[1];

				// When the first indexOf finds no match, the name is cut at pos: the text after
				// pos becomes extraQuery and the text before it stays the name.
				boolean hasQueryStr = streamName.indexOf(FileChunk.concat(194 / 57, "")) >= 0;
				int pos = streamName.indexOf("");
				if (!hasQueryStr && pos >= 0)
				{
					extraQuery = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}
			}

			boolean isRegisterEmpty = true;

			// The lookup is by name across the whole map, not by the caller's stream id, and the
			// owning client is taken from the stream itself, so it may differ from the caller.
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					// Closing goes through the stream's own client; an exception is logged and
					// swallowed, so the handler still returns normally.
					try
					{
						((Client) streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.concat(77 - 18, "") + streamName + FileChunk.concat(100 - 54, "") + e.toString());
					}
					// Once an owning client is found, the name stays registered; clearStreamName
					// runs only when no stream or no owner was found.
					isRegisterEmpty = false;
				}
			}
			if (isRegisterEmpty)
				streams.clearStreamName(streamName);
		}
	}

	/**
	 * RTMP hook to get the last stream id setting
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns whatever createStream or initStream last stored on the Client, with no check
		// that the stream still exists.
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * RTMP hook to delete a stream
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = 0;
		// The id is parsed as in initStream: argument 3 as a truncated number, 0 when absent or
		// not a number, and only ids above 0 are acted on.
		if (params.size() >= 4)
		{
			AMFData item3 = params.get(3);
			if (item3.getType() == AMFData.DATA_TYPE_NUMBER)
				streamid = ((Double) item3.getValue()).intValue();
		}

		if (streamid > 0)
		{
			// The stream is closed before it is removed from the map, the same order initStream
			// uses.
			IMediaStream stream = streams.getStream(client, streamid);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, streamid);
		}
	}

	/**
	 * RTMP hook to publish a stream
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		double clientId = client.getClientId();
		String streamName = null;
		String streamNameFull = null; // with extension
		// defaultPublishType is the extension handed to decodeStreamExtension when the published
		// name has none.
		String defaultPublishType = FileChunk.concat(5 - -13, "");
		String fileExt = null;
		String extraQuery = "";
		// The stream being published is the one the command arrived on, taken from the request's
		// source id rather than from an argument.
		int streamid = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData item3 = params.get(3);
			if (item3.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamNameFull = (String) item3.getValue();
				if (streamNameFull != null)
				{
					// Surrounding whitespace is trimmed, and two fixed names are compared
					// case-insensitively and turned into null, so they take the closing branch at
					// the end like a missing name.
					streamNameFull = streamNameFull.trim();

					if (streamNameFull.equalsIgnoreCase(Base64.subSequence("", 23 * 59)) || streamNameFull.equalsIgnoreCase(Base64.subSequence("", 941 / 214)))
						streamNameFull = null;
				}
			}
		}

		// A null name here leads to the else branch, which closes the client's stream under
		// streamid instead of publishing.
		if (streamNameFull != null)
		{
			String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameFull, defaultPublishType);
			streamName = streamArgs[0];
			fileExt = streamArgs[1];

			// As in releaseStream, when the first indexOf finds nothing the name is cut at pos
			// into name and extraQuery.
			boolean hasQueryStr = streamName.indexOf(Base64.subSequence("", 85 + 107)) >= 0;
			int pos = streamName.indexOf("");
			if (!hasQueryStr && pos >= 0)
			{
				extraQuery = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			IMediaStream disconnectStream = null;

			// append starts from the stream's current setting, and the publish type below can only
			// switch it on, never off.
			IMediaStream stream = streams.getStream(client, streamid);
			boolean record = false;
			boolean append = false;
			if (stream != null)
				append = stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData item4 = params.get(4);
				if (item4.getType() == AMFData.DATA_TYPE_STRING)
				{
					String typeStr = (String) item4.getValue();
					// The type argument is split by a fixed separator and only its first token is
					// checked: two values set record, a third sets append. A first token that
					// matches none of them leaves record false and append as it was.
					String[] typeArgs = typeStr.split(Base64.subSequence("", 37 + 67));
					if (typeArgs.length > 0)
					{
						if (typeArgs[0].compareToIgnoreCase(Base64.subSequence("", 14 - -32)) == 0 || typeArgs[0].compareToIgnoreCase(FileChunk.concat(3 * 37, "")) == 0)
							record = true;
						if (typeArgs[0].compareToIgnoreCase(FileChunk.concat(49 * 33, "")) == 0)
							append = true;
					}
				}
			}

			if (stream != null)
			{
				// Locking the stream serialises this handler with the others here that lock the
				// same stream object, such as the play, seek, pause, buffer and receive handlers.
				synchronized (stream)
				{
					// getAccess returns a flag array; publish reads index 1, while the play
					// helpers read index 0.
					boolean[] access = stream.getAccess(client, streamName);

					// The status message goes out through the stream's own client and response
					// object, and setSrc(streamid) ties it to this stream.
					ResponseFunction resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resFunc.createDefaultMessage(FileChunk.concat(71 - 52, ""), 0.0);
					resFunc.setSrc(streamid);

					AMFDataObj body = null;

					// When publishing is allowed, a four-entry body with the stream name and
					// client id is built, and a break response carrying an empty byte array is
					// queued before the status message is added; setSendPublishStopLogEvent marks
					// that a stop event should be logged later.
					if (access[1] == true)
					{
						body = new AMFDataObj();
						body.put(FileChunk.concat(90 + 2, ""), new AMFDataItem(Base64.subSequence("", 358 / 110)));
						body.put(FileChunk.concat(519 / 130, ""), new AMFDataItem(Base64.subSequence("", 1474 / 242)));
						body.put(FileChunk.concat(109 - 18, ""), new AMFDataItem(FileChunk.concat(54 - 48, "") + streamName + ""));
						body.put(FileChunk.concat(100 - 9, ""), new AMFDataItem(clientId));

						resFunc.addBody(body);

						byte[] emptyBytes = new byte[] {};
						ResponseFunction breakFunc = new ResponseFunction(client);
						breakFunc.addBytes(emptyBytes);
						breakFunc.doBreak = true;
						respFunctions.add(breakFunc);

						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// When publishing is refused, a different four-entry body is built; it is
						// still queued at the next step, so the client gets a status reply either
						// way.
						body = new AMFDataObj();
						body.put(Base64.subSequence("", 791 / 141), new AMFDataItem(FileChunk.concat(760 / 202, "")));
						body.put(FileChunk.concat(31 + 88, ""), new AMFDataItem(FileChunk.concat(8 + 104, "")));
						body.put(Base64.subSequence("", 17 - 63), new AMFDataItem(FileChunk.concat(1451 / 252, "") + streamName + ""));
						body.put(Base64.subSequence("", 52 + 77), new AMFDataItem(clientId));
						resFunc.addBody(body);
					}

					respFunctions.add(resFunc);

					// Stream state is changed only after the reply is queued: open, record and
					// append flags, name, extension and query are set, and the stream joins the
					// client's publish list.
					if (access[1] == true)
					{
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);

						stream.setName(streamName);
						stream.setExt(fileExt);
						stream.setQueryStr(extraQuery);
						((Client) client).addPublishStreams(stream);

						if (access[1] == true)
						{
							// Recording queues a second status message and flags a record-stop log
							// event; a publish without recording instead calls notifyPlayPublish
							// on the map.
							if (record == true)
							{
								resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								resFunc.createDefaultMessage(Base64.subSequence("", 61 - 3), 0.0);
								resFunc.setSrc(streamid);

								body = new AMFDataObj();
								body.put(FileChunk.concat(63 * 31, ""), new AMFDataItem(FileChunk.concat(29 * 15, "")));
								body.put(Base64.subSequence("", 54 + 57), new AMFDataItem(FileChunk.concat(55 * 49, "")));
								body.put(FileChunk.concat(38 - -35, ""), new AMFDataItem(Base64.subSequence("", 1012 / 161) + streamName + ""));
								body.put(Base64.subSequence("", 27 - -52), new AMFDataItem(clientId));
								resFunc.addBody(body);
								respFunctions.add(resFunc);

								stream.setSendRecordStopLogEvent(true);
							}
							else
								streams.notifyPlayPublish(stream);
						}

						// Publishing starts only after every field above is set, and the publish
						// listeners are notified last with the final name, record and append
						// values.
						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 25 * 45), "", 200, streamName);
						if (record == true)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", -26 - -17), "", 200, streamName);
						stream.notifyActionPublish(streamName, record, append);
					}
					else
						// deny
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(670 / 201, ""), "", 401, streamName);
				}
			}
		}
		else
		{
			// With no usable name, the client's stream under streamid is closed if it exists; a
			// missing stream is ignored.
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * RTMP hook to set the bandwidth limit; does nothing.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles modes 12 and 13 from play and play2. With play permission (access[0]) all arguments
	 * go to stream.switchName; without it, a four-entry status message with the stream name and
	 * client id is queued on the stream's source and the attempt is logged with code 401.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String altName, String ext, String query, double start, double length, int mode)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				ResponseFunction resFunc = null;
				AMFDataObj body = null;

				if (access[0] == true)
				{
					stream.switchName(streamName, altName, ext, query, start, length, mode);
				}
				else
				{
					resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resFunc.createDefaultMessage(FileChunk.concat(33 * 25, ""), 0.0);
					resFunc.setSrc(stream.getSrc());
					body = null;
					body = new AMFDataObj();
					body.put(FileChunk.concat(10 + 65, ""), new AMFDataItem(Base64.subSequence("", 47 * 23)));
					body.put(Base64.subSequence("", -65 - -22), new AMFDataItem(Base64.subSequence("", 21 + 65)));
					body.put(Base64.subSequence("", 1523 / 236), new AMFDataItem(FileChunk.concat(45 * 31, "") + streamName + ""));
					body.put(FileChunk.concat(9 * 7, ""), new AMFDataItem(clientId));
					resFunc.addBody(body);
					respFunctions.add(resFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(928 / 230, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles mode 10 the same way as switchStreamName: stream.stopName when play permission is
	 * granted, otherwise the refusal status message and a 401 log entry.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String altName, String ext, String query, double start, double length, int mode)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				ResponseFunction resFunc = null;
				AMFDataObj body = null;

				if (access[0] == true)
				{
					stream.stopName(streamName, altName, ext, query, start, length, mode);
				}
				else
				{
					resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resFunc.createDefaultMessage(Base64.subSequence("", 102 + 33), 0.0);
					resFunc.setSrc(stream.getSrc());
					body = null;
					body = new AMFDataObj();
					body.put(Base64.subSequence("", 35 * 7), new AMFDataItem(Base64.subSequence("", 37 + 33)));
					body.put(Base64.subSequence("", 38 + 47), new AMFDataItem(Base64.subSequence("", 267 / 87)));
					body.put(Base64.subSequence("", 95 / 31), new AMFDataItem(FileChunk.concat(116 - 34, "") + streamName + ""));
					body.put(FileChunk.concat(27 * 11, ""), new AMFDataItem(clientId));
					resFunc.addBody(body);
					respFunctions.add(resFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", -23 - 19), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles every mode other than 10, 12 and 13. With permission the stream is marked open and
	 * playing and given its name; the name is then read back from the stream, so the name
	 * registered below is the one the stream holds after setName.
	 */
	private static void startStreamPlay(IClient client, IMediaStream stream, String streamName, String altName, String ext, String query, double start, double length, int mode)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				ResponseFunction resFunc = null;
				AMFDataObj body = null;

				if (access[0] == true)
				{
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, altName, ext, query, start, length, mode);

					streamName = stream.getName();
					IMediaStreamPlay streamPlay = stream.getPlayer();
					// Modes 1 and 3 move the client's fast-play settings onto the stream and clear
					// them on the client, add the stream to the client's play list, reset and
					// restart the player, and register the stream by name with the application.
					// Modes 0 and 2 only call reset(false) on the player; any other mode stops
					// after setName. For example, play with a false boolean gives mode 0 and only
					// resets the player.
					if (mode == 1 || mode == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);

						if (streamPlay != null)
						{
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}
						appInstance.addPlayStreamByName(stream, streamName);
					}
					else if ((mode == 0 || mode == 2) && streamPlay != null)
					{
						streamPlay.reset(false);
					}
				}
				else
				{
					// Refusal mirrors switchStreamName: a status message on the stream's source, a
					// 401 log entry, and no change to the stream.
					resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resFunc.createDefaultMessage(FileChunk.concat(31 + 26, ""), 0.0);
					resFunc.setSrc(stream.getSrc());
					body = null;
					body = new AMFDataObj();
					body.put(Base64.subSequence("", -3 - 55), new AMFDataItem(Base64.subSequence("", 63 - -47)));
					body.put(FileChunk.concat(38 + 104, ""), new AMFDataItem(FileChunk.concat(-66 - 46, "")));
					body.put(Base64.subSequence("", 20 + 55), new AMFDataItem(FileChunk.concat(65 + 5, "") + streamName + ""));
					body.put(Base64.subSequence("", 23 * 59), new AMFDataItem(clientId));
					resFunc.addBody(body);
					respFunctions.add(resFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 33 * 5), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * RTMP hook for the play2 function
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Only an object in argument 3 is handled; any other shape makes the call do nothing,
			// and any exception inside is logged and printed instead of being passed on.
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj sourceObj = params.getObject(3);

				// Defaults used when the object lacks a key: start -2.0, length -1, mode 1, and
				// fixed name and extension strings.
				String streamName = Base64.subSequence("", -59 - 33);
				String altName = null;
				String ext = FileChunk.concat(-62 - 49, "");
				String query = "";
				double start = -2.0;
				double length = -1;
				int mode = 1;
				boolean doPlay = true;
				// The target stream is the one the request arrived on; the object only supplies
				// the names and options.
				int streamid = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
				ResponseFunctions respFunctions = client.getRespFunctions();
				double clientId = client.getClientId();

				if (sourceObj.containsKey(Base64.subSequence("", 599 / 141)))
				{
					streamName = sourceObj.getString(Base64.subSequence("", 45 - -16));
					if (streamName != null)
					{
						String streamAlias = streamName;
						// The alias resolver may rewrite the name. A null result refuses the play
						// with a status message naming the original alias, and doPlay false blocks
						// dispatch while the rest of the object is still parsed.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							ResponseFunction resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							resFunc.createDefaultMessage(FileChunk.concat(852 / 183, ""), 0.0);
							resFunc.setSrc(stream.getSrc());
							AMFDataObj body = new AMFDataObj();
							body.put(Base64.subSequence("", -7 - -34), new AMFDataItem(Base64.subSequence("", 8 + 7)));
							body.put(FileChunk.concat(47 * 49, ""), new AMFDataItem(FileChunk.concat(1199 / 199, "")));
							body.put(Base64.subSequence("", 31 + 1), new AMFDataItem(Base64.subSequence("", 559 / 152) + streamAlias + ""));
							body.put(FileChunk.concat(1213 / 222, ""), new AMFDataItem(clientId));
							resFunc.addBody(body);
							respFunctions.add(resFunc);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 3 - -31), "", 401, streamName);

							doPlay = false;
						}
					}

					if (streamName != null)
					{
						// The resolved name is split into bare name and extension with the
						// previous ext as default, and a query part is then split off as in
						// publish.
						String[] streamArgs = ModuleUtils.decodeStreamExtension(streamName, ext);
						streamName = streamArgs[0];
						ext = streamArgs[1];

						boolean hasQueryStr = streamName.indexOf(FileChunk.concat(9 * 29, "")) >= 0;
						int pos = streamName.indexOf("");
						if (!hasQueryStr && pos >= 0)
						{
							query = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}
					}
				}

				if (sourceObj.containsKey(FileChunk.concat(44 - 35, "")))
				{
					altName = sourceObj.getString(Base64.subSequence("", 47 * 5));
					if (altName != null)
					{
						// The alternate name uses the current ext as its default, but its
						// extension is discarded, and when the first indexOf finds nothing the
						// text from pos on is cut off and dropped rather than stored.
						String[] streamArgs = ModuleUtils.decodeStreamExtension(altName, ext);
						altName = streamArgs[0];

						boolean hasQueryStr = altName.indexOf(FileChunk.concat(715 / 106, "")) >= 0;
						int pos = altName.indexOf("");
						if (!hasQueryStr && pos >= 0)
						{
							altName = altName.substring(0, pos);
						}
					}
				}

				if (sourceObj.containsKey(Base64.subSequence("", 16 - 49)))
				{
					// length and start are read as ints and widened to double, replacing the -1
					// and -2.0 defaults only when their keys are present.
					length = (double) sourceObj.getInt(Base64.subSequence("", 43 * 21));
				}

				if (sourceObj.containsKey(FileChunk.concat(2 + 31, "")))
				{
					start = (double) sourceObj.getInt(FileChunk.concat(115 + 49, ""));
				}

				if (sourceObj.containsKey(Base64.subSequence("", 13 - -51)))
				{
					// The type string maps case-insensitively to modes 0, 1, 10, 12 and 13; a null
					// or unmatched string keeps mode 1.
					String typeStr = sourceObj.getString(Base64.subSequence("", 55 * 39));
					if (typeStr != null)
					{
						if (typeStr.equalsIgnoreCase(FileChunk.concat(32 - -20, "")))
							mode = 0;
						else if (typeStr.equalsIgnoreCase(FileChunk.concat(55 + 103, "")))
							mode = 1;
						else if (typeStr.equalsIgnoreCase(FileChunk.concat(35 * 27, "")))
							mode = 10;
						else if (typeStr.equalsIgnoreCase(Base64.subSequence("", -49 - 44)))
							mode = 12;
						else if (typeStr.equalsIgnoreCase(FileChunk.concat(35 * 39, "")))
							mode = 13;
					}
				}

				if (doPlay == true)
				{
					// Dispatch: 12 or 13 switches names, 10 stops, and anything else starts
					// playback through startStreamPlay.
					if (mode == 12 || mode == 13)
					{
						switchStreamName(client, stream, streamName, altName, ext, query, start, length, mode);
					}
					else if (mode == 10)
					{
						stopStreamName(client, stream, streamName, altName, ext, query, start, length, mode);
					}
					else
					{
						startStreamPlay(client, stream, streamName, altName, ext, query, start, length, mode);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence("", 622 / 146) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTMP hook for the play function
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// Defaults as in play2: start -2.0, length -1, mode 1. altName is never set in this
		// handler, so play always passes null for it.
		String streamName = Base64.subSequence("", 29 + 84);
		String altName = null;
		String streamNameExt = null;
		String ext = Base64.subSequence("", 1193 / 224);
		String query = "";
		double start = -2.0;
		double length = -1;
		int mode = 1;
		boolean doPlay = true;
		int streamid = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is the client's stream under the request's source id and is looked up before
		// parsing, outside the try block.
		IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData item3 = params.get(3);
				// Only a string in argument 3 leads to playback; a missing or non-string argument
				// makes the call do nothing.
				if (item3.getType() == AMFData.DATA_TYPE_STRING)
				{
					String streamNameAlias = (String) item3.getValue();
					streamNameExt = streamNameAlias;
					if (streamNameAlias != null)
					{
						// A null from the alias resolver refuses the play with a status message
						// naming the requested alias, and doPlay false skips everything after it.
						streamNameExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameExt, client);
						if (streamNameExt == null)
						{
							ResponseFunction resFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							resFunc.createDefaultMessage(FileChunk.concat(53 - 44, ""), 0.0);
							resFunc.setSrc(stream.getSrc());
							AMFDataObj body = new AMFDataObj();
							body.put(FileChunk.concat(61 * 35, ""), new AMFDataItem(FileChunk.concat(1163 / 189, "")));
							body.put(FileChunk.concat(-62 - -28, ""), new AMFDataItem(Base64.subSequence("", 13 + 85)));
							body.put(FileChunk.concat(31 * 53, ""), new AMFDataItem(Base64.subSequence("", 97 + 3) + streamNameAlias + ""));
							body.put(FileChunk.concat(833 / 152, ""), new AMFDataItem(clientId));
							resFunc.addBody(body);
							respFunctions.add(resFunc);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 1278 / 205), "", 401, streamNameExt);

							doPlay = false;
						}
					}

					if (streamNameExt != null)
					{
						// ext starts as a fixed default and is replaced by the extension found in
						// the name, if there is one.
						String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameExt, ext);
						streamNameExt = streamArgs[0];
						ext = streamArgs[1];
					}

					if (doPlay == true)
					{
						// When the first indexOf finds nothing, the name is cut at pos: the text
						// after pos becomes the query and the text before it the name.
						boolean hasQueryStr = streamNameExt.indexOf(Base64.subSequence("", 61 - 7)) >= 0;
						int pos = streamNameExt.indexOf("");
						if (!hasQueryStr && pos >= 0)
						{
							query = streamNameExt.substring(pos + 1);
							streamNameExt = streamNameExt.substring(0, pos);
						}
						if (streamNameExt == null)
							streamName = Base64.subSequence("", -35 - 8); // this shouldn't happen
						else
							streamName = streamNameExt;

						// Optional numeric arguments 4 and 5 override start and length, and other
						// types are ignored; for example, five params with a number at index 4 set
						// only start.
						if (params.size() > 4)
						{
							AMFData item4 = params.get(4);
							if (item4.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								start = ((Double) item4.getValue()).doubleValue();
							}
						}

						if (params.size() > 5)
						{
							AMFData item5 = params.get(5);
							if (item5.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								length = ((Double) item5.getValue()).doubleValue();
							}
						}

						// Argument 6 gives the mode: a boolean maps true to 1 and false to 0,
						// while a number is truncated and used directly, so 12.0 selects a name
						// switch.
						if (params.size() > 6)
						{
							AMFData item6 = params.get(6);
							if (item6.getType() == AMFData.DATA_TYPE_BOOLEAN)
								mode = ((Boolean) item6.getValue()) ? 1 : 0;
							else if (item6.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								mode = ((Double) item6.getValue()).intValue();
							}
						}

						// Same dispatch as play2: 12 or 13 switches, 10 stops, and any other mode
						// goes to startStreamPlay.
						if (mode == 12 || mode == 13)
						{
							switchStreamName(client, stream, streamName, altName, ext, query, start, length, mode);
						}
						else if (mode == 10)
						{
							stopStreamName(client, stream, streamName, altName, ext, query, start, length, mode);
						}
						else
						{
							startStreamPlay(client, stream, streamName, altName, ext, query, start, length, mode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.concat(372 / 93, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTMP hook for the closeStream function.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		// The stream is chosen by the request's source id, and a missing stream makes the call do
		// nothing.
		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		if (stream != null)
		{
			// A playing stream leaves the client's play list, and any other stream leaves its
			// publish list, before the stream itself is closed.
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);
			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * RTMP hook to seek on a stream
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		double offset = 0.0;
		int streamid = 0;

		// The offset is taken from argument 3 only when it is a number; otherwise 0.0 is kept.
		if (params.size() >= 4)
		{
			AMFData item3 = params.get(3);
			if (item3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamid = ((Double) item3.getValue()).intValue();
				offset = ((Double) item3.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{

				// As in startStreamPlay, the client's pending fast-play settings move onto the
				// stream and are cleared on the client before the player acts.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
					streamPlay.seek(streamid);

				// Seek listeners receive the full double offset after the player has run, and they
				// are called even when the stream has no player.
				stream.notifyActionSeek(offset);
			}
		}
	}

	/**
	 * RTMP hook to pause on a stream
	 * 
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());

			// doPause has three states: 1 for a true boolean, 0 for false, and -1 when argument 3
			// is missing or not a boolean.
			int doPause = -1;
			long clientMs = 0;

			if (params.size() >= 4)
			{
				AMFData item3 = params.get(3);
				if (item3.getType() == AMFData.DATA_TYPE_BOOLEAN)
					doPause = ((Boolean) item3.getValue()).booleanValue() ? 1 : 0;
			}

			if (params.size() >= 5)
			{
				AMFData item4 = params.get(4);
				// clientMs is truncated from the AMF number, so 1234.9 becomes 1234; it stays 0
				// without a numeric argument 4.
				if (item4.getType() == AMFData.DATA_TYPE_NUMBER)
					clientMs = ((Double) item4.getValue()).longValue();
			}

			if (stream != null)
			{
				// With doPause -1 the flag comes from stream.isPlaying(); otherwise it is true
				// exactly when doPause is 1. It is computed before the lock and handed to
				// notifyActionPause after the player has acted.
				boolean isPlaying = doPause == -1 ? stream.isPlaying() : doPause == 1;
				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay streamPlay = stream.getPlayer();
					// The player receives the raw three-state value, so the -1 case is left to it.
					if (streamPlay != null)
						streamPlay.pause(doPause, clientMs);

					stream.notifyActionPause(isPlaying, clientMs);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.concat(83 + 26, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTMP hook to set the buffer time for a stream
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = function.getSrc();
		// The buffer time is argument 3 truncated to an int, and 0 when missing or not a number.
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData item3 = params.get(3);
			if (item3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				bufferTime = ((Double) item3.getValue()).intValue();
			}
		}

		// Ids of 0 or below are ignored, as are ids with no stream for this client.
		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					// The debug entry carries the client id, the stream's source id and the new
					// buffer time in one string.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.subSequence("", 52 + 74), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.subSequence("", 39 * 37) + bufferTime + "");
				}
			}
		}
	}

	/**
	 * RTMP hook to get the client ID
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The int client id is widened to double for the reply.
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * RTMP hook to get the server version
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply is one string: versionPrefix, a space, the release version, a fixed separator
		// and the build number.
		sendResult(client, params, MediaStreamBase.versionPrefix + " "
				+ ReleaseInfo.getVersion() + Base64.subSequence("", -64 - 36) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * RTMP hook to set the Live Stream Packetizer
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String pktName = getParamString(params, 3);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = function.getSrc();

		// The packetizer name from argument 3 is applied only to a stream the client holds under a
		// source id above 0.
		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(pktName);
				}
			}
		}
	}

	/**
	 * RTMP hook to set the Live Stream Packetizer for live stream repeating
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		// Argument 3 is the stream name and argument 4 the playlist alias; both go to the stream
		// under the request's source id, under its lock.
		String streamName = getParamString(params, 3);
		String filePlayListAlias = getParamString(params, 4);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = function.getSrc();

		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(streamName, filePlayListAlias);
				}
			}
		}
	}

	/**
	 * RTMP hook to get the Live Stream Packetizer
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply is the client's own packetizer list, not a per-stream value.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * RTMP hook to set the stream type
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		// The type is logged and then stored on the client; getStreamBitrate and getStreamLength
		// read it back to pick a stream type definition.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.concat(-26 - -60, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	/**
	 * RTMP hook to get the stream type
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * RTMP hook for the receiveAudio function
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = function.getSrc();
		// getParamBoolean is given true as its fallback value, so audio is switched on when no
		// usable argument 3 is supplied.
		boolean enableAudio = getParamBoolean(params, 3, true);
		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(enableAudio);
				}
			}
		}
	}

	/**
	 * RTMP hook for the receiveVideo function
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = function.getSrc();
		boolean enableVideo = true;
		int codec = -1;

		// Argument 3 decides the video setting: a positive number enables video and is passed on
		// as is, -1, -2 and -3 enable video with that value, and 0 or anything below -3 disables
		// video with -1. For example, 0 gives false and -1, and -4 also gives false and -1. A
		// boolean sets the flag directly with -1; no argument leaves true and -1.
		if (params.size() > 3)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int v = ((Double) item.getValue()).intValue();
				if (v > 0)
				{
					enableVideo = true;
					codec = v;
				}
				else if (v == -1)
				{
					enableVideo = true;
					codec = -1;
				}
				else if (v == -2)
				{
					enableVideo = true;
					codec = -2;
				}
				else if (v == -3)
				{
					enableVideo = true;
					codec = -3;
				}
				else
				{
					enableVideo = false;
					codec = -1;
				}
			}
			else if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				enableVideo = (boolean)(Boolean)item.getValue();
				codec = -1;
			}
		}
		if (streamid > 0)
		{
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					// Both values are set under the stream lock so another handler never sees one
					// changed without the other.
					stream.setReceiveVideo(enableVideo);
					stream.setReceiveVideoFPS(codec);
				}
			}
		}
	}

	/**
	 * RTMP hook to get a stream's bitrate
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		// A client without a stream type falls back to a fixed type name when looking up the
		// definition.
		String streamType = client.getStreamType();
		if (streamType == null)
			streamType = Base64.subSequence("", 843 / 209);

		IApplicationInstance appInstance = client.getAppInstance();
		boolean streamTypeCheck = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		// When the type definition's boolean property is true, no file is read and the reply is
		// 0.0; a missing definition keeps the flag false.
		if (streamItem != null)
			streamTypeCheck = streamItem.getProperties().getPropertyBoolean(FileChunk.concat(108 - 92, ""), streamTypeCheck);

		String streamName = getParamString(params, 3);

		double bitrate = 0.0;

		if (streamTypeCheck == false && streamName != null)
		{
			String ext = Base64.subSequence("", 51 - -31);
			String query = "";

			// The requested name is split into bare name and extension, with a fixed default
			// extension, and a query is cut off when the first indexOf finds nothing.
			String[] streamArgs = ModuleUtils.decodeStreamExtension(streamName, ext);
			streamName = streamArgs[0];
			ext = streamArgs[1];

			boolean hasQueryStr = streamName.indexOf(Base64.subSequence("", 23 * 23)) >= 0;
			int pos = streamName.indexOf("");
			if (!hasQueryStr && pos >= 0)
			{
				query = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			String altName = null;

			// The reader is picked by extension from the virtual host's reader list; without a
			// matching reader only a warning is logged and the bitrate stays 0.0.
			IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
			if (streamReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected placeholder stream with id 0, empty properties, start 0, length
				// -1 and mode 1 carries the name for the reader, which is opened on the
				// application's stream storage path.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, altName, ext, query, 0, -1, 1);
				stream.setClient(client);

				IApplicationInstance appInstancex = client.getAppInstance();
				String streamFolder = appInstancex.getStreamStoragePath();

				streamReader.init(client.getAppInstance(), stream, ext, streamFolder, streamName);
				// getDuration is divided by 1000, and the bitrate is length times 8 over that. For
				// example, a length of 1000000 and a duration of 10000 give 10.0 and a bitrate of
				// 800000.0. A zero duration leaves the bitrate at 0.0 instead of dividing.
				double duration = streamReader.getDuration() / 1000.0;
				long length = streamReader.getLength();
				if (duration != 0.0)
					bitrate = (length * 8.0) / duration;
				// The reader is closed as soon as both values are read.
				streamReader.close();

				getLogger().debug(FileChunk.concat(7 * 43, "") + duration + FileChunk.concat(124 - 95, "") + length + Base64.subSequence("", 35 * 45) + bitrate);
			}
			else
			{
				getLogger().warn(FileChunk.concat(43 * 23, "") + streamName);
			}
		}

		getLogger().info(FileChunk.concat(99 + 50, "") + streamName + Base64.subSequence("", 29 * 11) + bitrate);

		// A reply is always sent, with 0.0 whenever the file was skipped or could not be read.
		sendResult(client, params, bitrate);
	}

	/**
	 * RTMP hook to get the length of a stream
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		// Argument 3 is read directly; only a string or a mixed array produces a reply, and any
		// other type ends the call silently.
		AMFData item3 = params.get(3);
		if (item3 != null)
		{
			// The stream type check is the same as in getStreamBitrate: a true property on the
			// type definition skips reading files.
			String streamType = client.getStreamType();
			if (streamType == null)
				streamType = Base64.subSequence("", 793 / 177);

			IApplicationInstance appInstance = client.getAppInstance();
			boolean streamTypeCheck = false;
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
				streamTypeCheck = streamItem.getProperties().getPropertyBoolean(Base64.subSequence("", 737 / 167), streamTypeCheck);

			if (item3.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0.0;
				String streamName = getParamString(params, 3);
				String ext = FileChunk.concat(27 * 25, "");
				String query = "";

				if (streamName != null) // resolve the play alias
				{
					String streamAlias = streamName;
					// A name the alias resolver rejects is only logged as a warning; duration
					// stays 0.0 and a reply is still sent.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
					{
						getLogger().warn(Base64.subSequence("", 287 / 48) + streamAlias + Base64.subSequence("", -60 - -64));
					}
				}

				// The name is split and read with a placeholder stream as in getStreamBitrate, and
				// the reader's milliseconds become seconds, so 90500 becomes 90.5.
				if (streamTypeCheck == false && streamName != null)
				{
					String[] streamArgs = ModuleUtils.decodeStreamExtension(streamName, ext);
					streamName = streamArgs[0];
					ext = streamArgs[1];

					boolean hasQueryStr = streamName.indexOf(Base64.subSequence("", -65 - -3)) >= 0;
					int pos = streamName.indexOf("");
					if (!hasQueryStr && pos >= 0)
					{
						query = streamName.substring(pos + 1);
						streamName = streamName.substring(0, pos);
					}

					String altName = null;

					IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
					if (streamReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, altName, ext, query, 0, -1, 1);
						stream.setClient(client);

						IApplicationInstance appInstancex = client.getAppInstance();
						String streamFolder = appInstancex.getStreamStoragePath();

						streamReader.init(client.getAppInstance(), stream, ext, streamFolder, streamName);
						duration = streamReader.getDuration() / 1000.0;
						streamReader.close();
					}

					getLogger().debug(FileChunk.concat(59 * 63, "") + streamName + Base64.subSequence("", 11 * 33) + duration);
				}

				sendResult(client, params, duration);
			}
			else if (item3.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				// Each entry of the mixed array is handled in index order and adds one duration,
				// so the reply array has as many items as the input, with 0.0 for names that fail
				// alias resolution, are skipped by the type check, or have no reader.
				AMFDataArray arr = new AMFDataArray();

				AMFDataMixedArray mArr = (AMFDataMixedArray) params.get(3);
				for (int i = 0; i < mArr.size(); i++)
				{
					String streamName = mArr.getString(mArr.getKey(i));
					String altName = null;
					String ext = Base64.subSequence("", 18 + 48);
					String query = "";

					if (streamName != null) // resolve the play alias
					{
						String streamAlias = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							getLogger().warn(FileChunk.concat(36 - 25, "") + streamAlias + FileChunk.concat(57 - -40, ""));
						}
					}

					if (streamName != null)
					{
						// Unlike the single-name branch, the extension is split off before the
						// type check, but the query is cut and the file read only when the check
						// allows it.
						String[] streamArgs = ModuleUtils.decodeStreamExtension(streamName, ext);
						streamName = streamArgs[0];
						ext = streamArgs[1];
					}

					double duration = 0.0;

					if (streamTypeCheck == false && streamName != null)
					{
						boolean hasQueryStr = streamName.indexOf(FileChunk.concat(-61 - -24, "")) >= 0;
						int pos = streamName.indexOf("");
						if (!hasQueryStr && pos >= 0)
						{
							query = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}

						IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
						if (streamReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, altName, ext, query, 0, -1, 1);
							stream.setClient(client);

							IApplicationInstance appInstancex = client.getAppInstance();
							String streamFolder = appInstancex.getStreamStoragePath();

							streamReader.init(client.getAppInstance(), stream, ext, streamFolder, streamName);
							duration = streamReader.getDuration() / 1000.0;
							streamReader.close();
						}
					}

					getLogger().debug(FileChunk.concat(15 * 5, "") + streamName + Base64.subSequence("", 19 * 61) + duration);

					arr.add(new AMFDataItem(duration));
				}

				sendResult(client, params, arr);
			}
		}
	}

	/**
	 * RTMP hook to get the repeater origin url
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the origin URL last stored by setRepeaterOriginUrl, which takes argument 3
		// without checking it.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * RTMP hook to set the repeater origin url
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String originUrl = getParamString(params, 3);
		client.setRepeaterOriginUrl(originUrl);
	}

	/**
	 * RTMP hook to FCPublish a stream
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String streamNameFull = null; // with extension
		String fileExt = null;
		String extraQuery = "";

		// Only a status reply is built here; no stream state is changed, and a missing name means
		// nothing is sent.
		if (params.size() > 3)
		{
			streamNameFull = params.getString(3);
		}

		ResponseFunction resFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String defaultStreamExt = Base64.subSequence("", 100 + 74);

		if (streamNameFull != null)
		{
			// The name is split into name, extension and query as in publish, but only streamName
			// is used, in the reply body.
			String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameFull, defaultStreamExt);
			streamName = streamArgs[0];
			fileExt = streamArgs[1];

			boolean hasQueryStr = streamName.indexOf(Base64.subSequence("", 27 - 50)) >= 0;
			int pos = streamName.indexOf("");
			if (!hasQueryStr && pos >= 0)
			{
				extraQuery = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			// The reply is built on the client itself and has no source id set, unlike the publish
			// status messages tied to a stream.
			resFunc = new ResponseFunction(client);
			resFunc.createDefaultMessage(FileChunk.concat(-42 - 62, ""), 0.0);
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.subSequence("", 63 - 2), new AMFDataItem(FileChunk.concat(59 * 39, "")));
			body.put(FileChunk.concat(451 / 69, ""), new AMFDataItem(Base64.subSequence("", 5 * 41)));
			body.put(Base64.subSequence("", -14 - 17), new AMFDataItem(Base64.subSequence("", 767 / 219) + streamName + ""));
			body.put(FileChunk.concat(768 / 137, ""), new AMFDataItem(clientId));
			resFunc.addBody(body);
		}

		if (resFunc != null)
			respFunctions.add(resFunc);
	}

	/**
	 * RTMP hook to FCUnPublish or FCUnpublish a stream
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both spellings of the command share one handler.
		FCUnpublish(client, function, params);
	}

	/**
	 * RTMP hook to FCUnPublish or FCUnpublish a stream
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String streamNameFull = null; // with extension
		String fileExt = null;
		String extraQuery = "";

		// Same flow as FCPublish: argument 3 is split into name, extension and query, and a
		// four-entry status reply with the name and client id is queued; nothing is sent without a
		// name.
		if (params.size() > 3)
		{
			streamNameFull = params.getString(3);
		}

		ResponseFunction resFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		String defaultStreamExt = Base64.subSequence("", 629 / 199);

		if (streamNameFull != null)
		{
			String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameFull, defaultStreamExt);
			streamName = streamArgs[0];
			fileExt = streamArgs[1];

			boolean hasQueryStr = streamName.indexOf(FileChunk.concat(429 / 76, "")) >= 0;
			int pos = streamName.indexOf("");
			if (!hasQueryStr && pos >= 0)
			{
				extraQuery = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			resFunc = new ResponseFunction(client);
			resFunc.createDefaultMessage(Base64.subSequence("", 32 - -44), 0.0);
			AMFDataObj body = new AMFDataObj();
			body.put(FileChunk.concat(79 + 62, ""), new AMFDataItem(FileChunk.concat(31 * 63, "")));
			body.put(FileChunk.concat(75 + 9, ""), new AMFDataItem(Base64.subSequence("", 29 - 50)));
			body.put(Base64.subSequence("", 41 + 20), new AMFDataItem(Base64.subSequence("", 467 / 90) + streamName + ""));
			body.put(Base64.subSequence("", 20 - 36), new AMFDataItem(clientId));
			resFunc.addBody(body);
		}

		if (resFunc != null)
			respFunctions.add(resFunc);
	}

	/**
	 * RTMP hook to pause on a stream without resetting timecode
	 * 
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Same parsing as pause, but fast-play settings are left alone and the player and
			// listeners receive the raw pause calls.
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());

			int doPause = -1;
			long clientMs = 0;

			if (params.size() >= 4)
			{
				AMFData item3 = params.get(3);
				if (item3.getType() == AMFData.DATA_TYPE_BOOLEAN)
					doPause = ((Boolean) item3.getValue()).booleanValue() ? 1 : 0;
			}

			if (params.size() >= 5)
			{
				AMFData item4 = params.get(4);
				if (item4.getType() == AMFData.DATA_TYPE_NUMBER)
					clientMs = ((Double) item4.getValue()).longValue();
			}

			if (stream != null)
			{
				// The flag passed to notifyActionPauseRaw follows the same rule as in pause:
				// stream.isPlaying() when doPause is -1, otherwise doPause equal to 1.
				boolean isPlaying = doPause == -1 ? stream.isPlaying() : doPause == 1;
				synchronized (stream)
				{
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
						streamPlay.pauseRaw(doPause, clientMs);

					stream.notifyActionPauseRaw(isPlaying, clientMs);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.concat(53 * 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RTMP hook to get the referrer information
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		// A missing referrer becomes an empty string, so the reply is always a string item;
		// getPageUrl follows the same rule.
		String referrerStr = client.getReferrer();
		if (referrerStr == null)
			referrerStr = ""; //$NON-NLS-1$
		sendResult(client, params, new AMFDataItem(referrerStr));
	}

	/**
	 * RTMP hook to get the page URL
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrlStr = client.getPageUrl();
		if (pageUrlStr == null)
			pageUrlStr = ""; //$NON-NLS-1$
		sendResult(client, params, new AMFDataItem(pageUrlStr));
	}

	/**
	 * RTMP hook to subscribe to a stream
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String streamNameFull = null; // with extension
		String fileExt = null;
		String extraQuery = "";

		if (params.size() > 3)
		{
			streamNameFull = params.getString(3);
		}

		ResponseFunction resFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String defaultStreamExt = Base64.subSequence("", 165 / 45);

		if (streamNameFull != null) // resolve the play alias
		{
			String streamAlias = streamNameFull;
			streamNameFull = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameFull, client);
			// When alias resolution fails, a refusal message naming the alias is prepared; because
			// streamNameFull is now null the next block is skipped, so this refusal is what gets
			// queued at the end.
			if (streamNameFull == null)
			{
				resFunc = new ResponseFunction(client);
				resFunc.createDefaultMessage(FileChunk.concat(79 + 17, ""), 0.0);
				AMFDataObj body = new AMFDataObj();
				body.put(FileChunk.concat(23 * 7, ""), new AMFDataItem(Base64.subSequence("", 37 * 61)));
				body.put(FileChunk.concat(23 + 17, ""), new AMFDataItem(Base64.subSequence("", 120 - 71)));
				body.put(FileChunk.concat(-52 - -58, ""), new AMFDataItem(FileChunk.concat(3 * 55, "") + streamAlias + ""));
				body.put(FileChunk.concat(30 - 12, ""), new AMFDataItem(clientId));
				resFunc.addBody(body);

				getLogger().warn(FileChunk.concat(77 + 52, "") + streamAlias + FileChunk.concat(-66 - 15, ""));
			}
		}

		if (streamNameFull != null)
		{
			String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameFull, defaultStreamExt);
			streamName = streamArgs[0];
			fileExt = streamArgs[1];

			boolean hasQueryStr = streamName.indexOf(Base64.subSequence("", 27 + 32)) >= 0;
			int pos = streamName.indexOf("");
			if (!hasQueryStr && pos >= 0)
			{
				extraQuery = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			// An optional token from argument 4 selects the two-argument fcSubscribe; without it
			// the name alone is passed.
			String token = null;
			if (params.size() > 4)
			{
				token = params.getString(4);
			}

			if (streamName != null && token != null)
				client.fcSubscribe(streamName, token);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// The success reply replaces resFunc; it cannot follow a refusal, since both paths
			// depend on opposite null checks of streamNameFull.
			resFunc = new ResponseFunction(client);
			resFunc.createDefaultMessage(Base64.subSequence("", 58 + 39), 0.0);
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.subSequence("", 421 / 98), new AMFDataItem(Base64.subSequence("", 1377 / 214)));
			body.put(Base64.subSequence("", 21 * 31), new AMFDataItem(Base64.subSequence("", 61 - 3)));
			body.put(Base64.subSequence("", 394 / 119), new AMFDataItem(FileChunk.concat(871 / 239, "") + streamName + ""));
			body.put(FileChunk.concat(105 - 85, ""), new AMFDataItem(clientId));
			resFunc.addBody(body);
		}

		if (resFunc != null)
			respFunctions.add(resFunc);
	}

	/**
	 * RTMP hook to unsubscribe from a stream
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both spellings of the command share one handler.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * RTMP hook to unsubscribe from a stream
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String streamNameFull = null; // with extension
		String fileExt = null;
		String extraQuery = "";

		if (params.size() > 3)
		{
			streamNameFull = params.getString(3);
		}

		ResponseFunction resFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String defaultStreamExt = Base64.subSequence("", 43 * 51);

		if (streamNameFull != null) // resolve the play alias
		{
			String streamAlias = streamNameFull;
			streamNameFull = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameFull, client);
			// Unlike FCSubscribe, a failed alias resolution only logs a warning and sends no
			// reply.
			if (streamNameFull == null)
			{
				getLogger().warn(FileChunk.concat(-46 - 2, "") + streamAlias + Base64.subSequence("", 44 - 7));
			}
		}

		if (streamNameFull != null)
		{
			String[] streamArgs = ModuleUtils.decodeStreamExtension(streamNameFull, defaultStreamExt);
			streamName = streamArgs[0];
			fileExt = streamArgs[1];

			boolean hasQueryStr = streamName.indexOf(FileChunk.concat(1209 / 173, "")) >= 0;
			int pos = streamName.indexOf("");
			if (!hasQueryStr && pos >= 0)
			{
				extraQuery = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			// The client is unsubscribed from the bare name before the status reply is built and
			// queued.
			client.fcUnSubscribe(streamName);

			resFunc = new ResponseFunction(client);
			resFunc.createDefaultMessage(FileChunk.concat(42 - -12, ""), 0.0);
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.subSequence("", 6 - 44), new AMFDataItem(FileChunk.concat(760 / 233, "")));
			body.put(Base64.subSequence("", -17 + 61), new AMFDataItem(FileChunk.concat(92 + 30, "")));
			body.put(FileChunk.concat(115 + 114, ""), new AMFDataItem(FileChunk.concat(39 + 39, "") + streamName + ""));
			body.put(Base64.subSequence("", 69 + 28), new AMFDataItem(clientId));
			resFunc.addBody(body);
		}

		if (resFunc != null)
			respFunctions.add(resFunc);
	}
}
