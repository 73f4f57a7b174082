/*
 * Serves one decoded RTMP or RTMPT request for a client of a virtual host and fills the matching
 * response. The service method sends type-5 requests to FCSRequestAdapter. It registers new
 * clients when the client id is -1. For existing clients it works under the client's request lock.
 * For RTMPT it reorders out-of-sequence requests. It then runs the handshake states, then passes
 * data to the request processors and finally writes any pending function and stream output, or a
 * single idle byte. Leftover bytes carried on the client join consecutive reads through
 * readPendingBytes, and validateConnection pings idle RTMP clients to detect stalled writes.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{

	/**
	 * Idle bytes sent to RTMPT polls that carry no data, indexed by the client's response index;
	 * any index past the end sends '!' instead.
	 */
	static final byte[] responseBytes = { };
	static long lastWriteBytes = -1;

	/**
	 * Parses the text as a base-36 number, then XORs each of its bytes with two key bytes: one
	 * picked by the shifted position (length + 5 + pos) and one by an offset read from the key at
	 * index length modulo key length.
	 */
	public static String fN(String txt)
	{
		byte[] encKey = {  };

		BigInteger bi1 = new BigInteger(txt, 36);
		byte[] bytes = bi1.toByteArray();

		int bytesLen = bytes.length;
		int encKeyLen = encKey.length;

		// xor the array
		int offset = (bytesLen + 5);
		int offset2 = encKey[bytesLen % encKeyLen] & 0xff;

		for (int pos = 0; pos < bytesLen; pos++)
		{
			bytes[pos] = (byte)(bytes[pos] ^ encKey[(offset + pos) % encKeyLen]);
			bytes[pos] = (byte)(bytes[pos] ^ encKey[(offset2 + pos) % encKeyLen]);
		}

		return new String(bytes);
	}

	public static String fS(byte[] encKey, String userName)
	{
		return Server.fS(encKey, userName);
	}

	/**
	 * Builds a 23-character string from the first 25 characters of s by dropping the characters at
	 * indexes 11 and 21. The character at 11, decoded with k, selects a permutation from
	 * ModuleConnect.getS2, and each remaining character i is moved to position shuffle[i].
	 */
	public static String sDescramble2(String s, int k)
	{
		int[] shuffle = ModuleConnect.getS2(ServerHandler.dDecode(s.substring(1 + 10, 1 + 11), k));
		String newStr = "";
		String str = s.substring(0, 11) + s.substring(12, 21) + s.substring(22, 25);
		int strLen = str.length();
		String newStr2 = str;
		for (int i = 0; i < strLen; i++)
		{
			int i0 = shuffle[i];
			newStr2 = newStr2.substring(0, i0) + str.substring(i, i + 1) + newStr2.substring(i0 + 1, strLen);
		}

		newStr = newStr2;

		return newStr;
	}

	/**
	 * Splits on the separator and joins at most the first five pieces with nothing between them;
	 * for example, seven pieces give the concatenation of pieces 0 to 4.
	 */
	public static String sUnpretty(String str)
	{
		String ip = "";

		String arr[] = str.split(Base64.subSequence("", 124 + 113));
		for (int i = 0; i < arr.length && i < 5; i++)
			ip += arr[i];

		return ip;
	}

	/**
	 * Returns the sixth piece after splitting, or null when there are five pieces or fewer.
	 */
	public static String sBaggage(String str)
	{
		String ip = "";

		String arr[] = str.split(FileChunk.concat(13 * 49, ""));
		if (arr.length > 5)
			ip = arr[5];
		else
			ip = null;
		return ip;
	}

	/**
	 * Dispatches on the request type: 2 carries client bytes, 3 is an idle poll, 4 closes the
	 * client. Every path that reaches the response section can add queued output to the response
	 * stream.
	 */
	public static void service(RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		int size = 0;

		long start = System.currentTimeMillis();

		try
		{
			IFasterByteArrayOutputStream bos;
			int reqType = rtmpRequestMessage.getType();

			byte[] byteBuffer;

			IRTMPEncrypt rtmpEncryptHandlerIn;
			IRTMPEncrypt rtmpEncryptHandlerOut;

			if (reqType == 5)
			{
				FCSRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				return;
			}

			int clientId = rtmpRequestMessage.getClientId();
			IVHost instance = VHostSingleton.getInstance(rtmpRequestMessage.getVHostName());
			// An id of -1 means a new session: a client is created and configured, and no request
			// body is processed on this call.
			if (clientId == -1)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (logger.isDebugEnabled())
					logger.debug(FileChunk.concat(2 - -29, ""));

				Client client = (Client)instance.getClient(-1, true);
				int id = client.getClientId();
				rtmpResponseMessage.setClientId(id);
				int protocol = rtmpRequestMessage.getProtocol();
				if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
				{
					// RTMPT clients learn their id from this newline-terminated text, and their
					// next expected sequence number starts one after the opening request.
					String clientIdStr = id + "\n";
					client.incrementTotalOutBytes(clientIdStr.length());
					rtmpResponseMessage.getOutputStream().write(clientIdStr.getBytes());
					client.setRequestRTMPTSequence(rtmpRequestMessage.getSequence() + 1);
				}
				client.setProtocol(protocol);
				client.setSSL(rtmpRequestMessage.isSSL());
				client.setServerHostPort(rtmpRequestMessage.getSessionInfo().getHostPort());
				return;
			}

			Client client = (Client)instance.getClient(clientId);
			if (client == null)
				return;

			// The lock serializes requests for one client, so the pending-sequence map, leftover
			// data and handshake state are changed by one thread at a time.
			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);

				if (!logger.isDebugEnabled())
					logger = null;

				// The idle-byte index restarts whenever the request type changes, so the table is
				// walked from its start again.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();

				client.setLastRequestType(reqType);

				int reqBytes = rtmpRequestMessage.getContentLength();
				int offset = rtmpRequestMessage.getHeaderLength();
				ByteBuffer records = rtmpRequestMessage.getBody();

				// RTMPT requests may arrive out of order. Only a contiguous run starting at the
				// expected sequence is processed; other requests are parked in requestPending and
				// this call is treated as an idle poll (type 3).
				if (rtmpRequestMessage.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
				{
					long sequence = rtmpRequestMessage.getSequence();
					Long SequenceObj = new Long(sequence);
					long reqSequence = client.getRequestRTMPTSequence();
					Map requestPending = client.getRequestPending();
					// In-order request with nothing parked: it is processed directly and the
					// expected sequence advances.
					if (requestPending.size() <= 0 && sequence == reqSequence)
					{
						client.setRequestRTMPTSequence(sequence + 1);
					}
					else if (requestPending.size() > 200)
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.concat(875 / 205, "") + client.getClientId() + FileChunk.concat(119 - 106, "") + requestPending.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.concat(35 * 9, "") + client.getClientId() + Base64.subSequence("", 14 + 121) + requestPending.size() + FileChunk.concat(47 * 43, "") + sequence + "" + client.getRequestRTMPTSequence());
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = sequence;
						holder.reqType = reqType;
						// Only data requests need their body bytes copied out, because the body
						// buffer is released right after the copy.
						if (reqType == 2)
						{
							holder.buffer = new byte[reqBytes];
							records.position(offset);
							records.get(holder.buffer, 0, reqBytes);
							records.release();
						}
						records = null;
						offset = 0;
						reqBytes = 0;
						reqType = 3;
						requestPending.put(SequenceObj, holder);

						// Example: expected 7, request 8 arrives and is parked; when 7 arrives,
						// both are merged in order, the expected sequence becomes 9, and the
						// merged bytes are handled as one data request.
						if (sequence == reqSequence)
						{
							// The first pass sizes the merged buffer and notes whether a close
							// (type 4) is in the run. The second pass removes the run from the map
							// and copies its bytes.
							boolean found = false;
							long tseq = sequence;
							// sum up the contiguous pending requests
							while (true)
							{
								Long tseqObj = new Long(tseq++);
								RequestRTMPTHolder holderTmp = (RequestRTMPTHolder)requestPending.get(tseqObj);
								if (holderTmp == null)
									break;

								if (holderTmp.buffer != null)
									reqBytes += holderTmp.buffer.length;

								if (holderTmp.reqType == 4)
									found = true;
							}

							if (reqBytes > 0)
								records = ByteBuffer.allocate(reqBytes, false);

							tseq = sequence;
							while (true)
							{
								Long tseqObj = new Long(tseq++);
								RequestRTMPTHolder holderTmp = (RequestRTMPTHolder)requestPending.remove(tseqObj);
								if (holderTmp == null)
									break;

								client.setRequestRTMPTSequence(holderTmp.sequence + 1);

								if (holderTmp.buffer != null)
									records.put(holderTmp.buffer);
							}

							if (records != null)
							{
								records.position(0);
								offset = 0;
								reqType = 2;

								// A close request inside a merged run only flags the client; the
								// data before it is still processed on this call.
								if (found)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// The expected request has not arrived yet. If the parked bytes exceed
							// the client's read limit, or more than 200 requests are parked, the
							// client is flagged for shutdown.
							int reqPendingBytes = 0;
							Iterator iterator = requestPending.values().iterator();
							RequestRTMPTHolder holderTmp;
							while (iterator.hasNext())
							{
								holderTmp = (RequestRTMPTHolder)iterator.next();
								if (holderTmp.buffer != null)
									reqPendingBytes += holderTmp.buffer.length;
							}
							if (reqPendingBytes > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
							{
								client.setShutdownClient(true);
							}
						}
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence("", 219 / 34) + client.getClientId() + Base64.subSequence("", 63 + 7) + requestPending.size() + FileChunk.concat(5 * 33, "") + sequence + "" + client.getRequestRTMPTSequence());
					}
				}

				boolean processRequest = true;
				switch (reqType)
				{
					case 2:
					{
						client.touch();

						client.incrementTotalInBytes(reqBytes);

						int clientHandshakeStatus = client.getHandshake();
						// Handshake state 0 waits for the version byte plus 1536 bytes of C1 (1537
						// in all), keeping partial input as leftover data.
						if (clientHandshakeStatus == 0)
						{
							byte[] handshakeBytes = readPendingBytes(client, records, offset, reqBytes);

							if (logger != null)
								logger.info(Base64.subSequence("", -29 - -20) + handshakeBytes.length);

							if (handshakeBytes.length >= 1537)
							{
								clientHandshakeStatus = 1;
								client.setHandshake(clientHandshakeStatus);
								client.setLastHandshakeByte(handshakeBytes[1536]);

								// check to see if this is an encrypted request
								boolean isEncrypted = (handshakeBytes[0] == 6);
								client.setEncrypted(isEncrypted);

								OutputStream os = rtmpResponseMessage.getOutputStream();

								byte[] serverHandshake = null;

								int clientHandshakeLocation = 1;

								// not complex handshake
								if (handshakeBytes[5] == 0)
								{
									serverHandshake = new byte[1536];
									System.arraycopy(handshakeBytes, 1, serverHandshake, 0, 1536);
								}
								// complex handshake
								else
								{
									clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(handshakeBytes, 1);
									serverHandshake = RequestConnectHandshake.generateServerHandshake(handshakeBytes, 1, clientHandshakeLocation, isEncrypted);
								}

								// get the type of server handshake to send
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(handshakeBytes[0]);

								int headerLen = 0;
								byte[] headerBytes = new byte[4];
								// Plain RTMP gets a 1-byte header holding the handshake type. The
								// other protocols get two bytes: 1, then the type.
								if (rtmpRequestMessage.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
								{
									headerBytes[0] = serverHandshakeType;
									os.write(headerBytes, 0, 1);
									headerLen += 1;
								}
								else
								{
									headerBytes[0] = 1;
									headerBytes[1] = serverHandshakeType;
									os.write(headerBytes, 0, 2);
									headerLen += 2;
								}

								// encrypted requests require dynamic S1
								if (isEncrypted)
								{
									os.write(RequestConnectHandshake.generateServerHandshake(client, handshakeBytes, 1, clientHandshakeLocation, isEncrypted));
								}
								else
								{
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}

								// send S2
								os.write(serverHandshake);

								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length + headerLen);

								// Bytes past C1, such as an early C2, are stored so the next data
								// request starts from them.
								if (handshakeBytes.length > 1537)
								{
									// leftover data process it next time
									client.setLeftOverData(handshakeBytes, 1537, handshakeBytes.length - 1537);
								}
								return;
							}
							else
							{
								// not enough data indicate that data is ready next time
								client.setLeftOverData(handshakeBytes, 0, handshakeBytes.length);
								return;
							}
						}

						boolean requestHandled = false;
						byte[] buffer = null;

						// State 1 expects the 1536-byte C2. Only more than 1536 bytes moves on, so
						// the first message arrives together with it. The first four bytes become
						// the client timebase, and the remainder feeds state 2 below in this same
						// call.
						if (clientHandshakeStatus == 1)
						{
							byte[] data = readPendingBytes(client, records, offset, reqBytes);

							if (logger != null)
								logger.debug(Base64.subSequence("", 664 / 159) + data.length);

							if (data.length <= 1536)
							{
								client.setLeftOverData(data, 0, data.length);
								return;
							}

							client.setTimebase(~0L & BufferUtils.byteArrayToInt(data, 0));
							clientHandshakeStatus = 2;
							client.setHandshake(clientHandshakeStatus);
							buffer = new byte[data.length - 1536];
							System.arraycopy(data, 1536, buffer, 0, buffer.length);
						}

						if (clientHandshakeStatus == 2)
						{
							if (buffer == null)
								buffer = readPendingBytes(client, records, offset, reqBytes);

							if (logger != null)
								logger.debug(Base64.subSequence("", 5 - 46) + buffer.length);

							// For non-RTMPT a message needs more than 12 bytes, at least a full
							// basic header, before its length can be read.
							if (rtmpRequestMessage.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMPT && buffer.length <= 12)
							{
								client.setLeftOverData(buffer, 0, buffer.length);
								return;
							}
							else
							{
								if (rtmpRequestMessage.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMPT)
								{
									// The 3-byte length at offset 4 gives the body size. One extra
									// header byte is expected at each chunk boundary. Example: a
									// body of 300 bytes with chunk size 128 needs 12 + 300 + 2 =
									// 314 bytes; a body of 256 needs 12 + 256 + 1 = 269.
									int funcLen = BufferUtils.byteArrayToInt(buffer, 4, 3, false);
									int noOfChunks = funcLen / client.getReceiveChunkSize();
									if (funcLen % client.getReceiveChunkSize() == 0)
										noOfChunks -= 1;
									if (buffer.length < 12 + funcLen + noOfChunks)
									{
										client.setLeftOverData(buffer, 0, buffer.length);
										return;
									}
								}

								reqBytes = buffer.length;
								offset = 0;
								records = ByteBuffer.wrap(buffer);

								// After state 3 the connect request is processed here; later data
								// goes straight to ClientWorker.
								client.setHandshake(3);
								String remoteIP = rtmpRequestMessage.getSessionInfo().getIpAddress();
								if (remoteIP != null)
									client.setIp(remoteIP);
								ArrayList metaRequests = new ArrayList();
								RequestProcessData.processNextRequest(instance, client, records, offset, reqBytes, metaRequests);
								client.touch();
								RequestProcessFunctions.processFunctions(instance, client, metaRequests);
								client.touch();
								requestHandled = true;
							}
						}

						// An established session: the inbound cipher handler, if any, is applied
						// in place over the request bytes before the worker parses them.
						if (!requestHandled)
						{
							rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
							if (rtmpEncryptHandlerIn != null)
								rtmpEncryptHandlerIn.encrypt(records.array(), offset, reqBytes);
							ClientWorker.processNextReq(instance, client, records, offset, reqBytes);
						}
					}

					client.touch();
					break;
					case 4:
						closeClient(client, rtmpRequestMessage, rtmpResponseMessage);
						break;
					// Idle poll: plain RTMP connections may start a liveness ping, ping timeouts
					// are checked, and a client flagged for shutdown is closed with no response
					// written.
					case 3:
						client.touch();
						if (rtmpRequestMessage.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
						{
							validateConnection(rtmpRequestMessage, client);
						}
						client.checkPingTimeout();
						if (client.isShutdownClient())
						{
							closeClient(client, rtmpRequestMessage, rtmpResponseMessage);
							processRequest = false;
						}
						break;
				}

				if (processRequest)
				{
					rtmpResponseMessage.addResponseListener(client.getWriteListener());

					client.touch();

					// Play data, shared-object updates and direct stream messages are queued into
					// the response objects only when the client allows sending; doneSendData below
					// pairs with this check.
					boolean doSend = client.canSendData();
					if (doSend)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();

					final ResponseFunctions respFunctions = client.getRespFunctions();
					final ResponseStreams respStreams = client.getRespStreams();

					bos = (IFasterByteArrayOutputStream)rtmpResponseMessage.getOutputStream();

					size = 0;
					// Plain RTMP never sends the idle byte; the polled protocols send one unless
					// real output replaces it.
					boolean sendIdleByte = (rtmpRequestMessage.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMP);

					boolean isEncrypt = false;

					if (doSend && (respFunctions.isPending() || respStreams.isPending()))
					{
						sendIdleByte = false;

						client.resetResponseIndex();
						// Polled protocols prefix real output with a byte of 1, where the idle
						// case writes a byte from the table.
						if (rtmpRequestMessage.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMP)
						{
							byteBuffer = new byte[1];
							byteBuffer[0] = 1;
							bos.write(byteBuffer);

							size += byteBuffer.length;
							isEncrypt = true;
						}

						int sendChunkSize = client.getSendChunkSize();
						size += respFunctions.output(bos, sendChunkSize);

						client.touch();

						size += respStreams.output(bos, client);

						client.touch();
					}

					if (sendIdleByte)
					{
						byteBuffer = new byte[1];
						int i = client.incResponseIndex();
						if (i >= responseBytes.length)
							byteBuffer[0] = '!';
						else
							byteBuffer[0] = responseBytes[i];

						client.touch();
						i = byteBuffer.length;
						bos.write(byteBuffer);
						size += i;
						isEncrypt = true;
					}

					if (size > 0)
						client.incrementTotalOutBytes(size);

					if (doSend)
						client.doneSendData();

					// Immediate idle is cleared in either case, but it is applied to the response
					// only for non-RTMPT protocols.
					if (client.clearImmediateIdle())
					{
						if (rtmpRequestMessage.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMPT)
							rtmpResponseMessage.setImmediateIdle(true);
					}

					// isEncrypt is true only when a prefix or idle byte was written. The outbound
					// handler is passed this flag along with the stream.
					rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
					if (rtmpEncryptHandlerOut != null)
						bos.encrypt(rtmpEncryptHandlerOut, isEncrypt);
				}

				// Each plain-RTMP data request stamps the validation time, so active clients are
				// not pinged and pending validations can tell that traffic arrived.
				if (rtmpRequestMessage.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
				{
					if (reqType == 2)
						client.setLastValidateTime(System.currentTimeMillis());
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			long elapsed = System.currentTimeMillis() - start;
		}
	}

	/**
	 * Returns the saved leftover bytes followed by reqBytes body bytes from offset, and clears the
	 * saved leftover. Leftover bytes were deciphered when first read, so the inbound handler runs
	 * only over the new part. The body buffer is released, so callers must not read records
	 * afterwards.
	 */
	private static byte[] readPendingBytes(Client client, ByteBuffer records, int offset, int reqBytes)
	{
		byte[] buffer = null;

		byte[] tBytes = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();

		if (tBytes != null)
		{
			buffer = new byte[reqBytes + tBytes.length];
			System.arraycopy(tBytes, 0, buffer, 0, tBytes.length);
			records.position(offset);
			records.get(buffer, tBytes.length, reqBytes);

			if (rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(buffer, tBytes.length, reqBytes);
		}
		else
		{
			buffer = new byte[reqBytes];
			records.position(offset);
			records.get(buffer);

			if (rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(buffer, 0, reqBytes);
		}
		records.release();
		return buffer;
	}

	// Close the client
	private static void closeClient(Client client, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		String appInstanceName = message.getVHostName();
		IVHost instance = VHostSingleton.getInstance(appInstanceName);
		if (instance != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.concat(108 + 27, "") + message.getVHostName() + FileChunk.concat(124 - 54, "") + clientId);
			instance.removeClient(clientId);
			response.setDidClose(true);
		}
		return;
	}

	/**
	 * Decides whether to ping a plain-RTMP client to confirm it is alive. The first call only
	 * records a time. Later calls ping when a validation frequency is set, no validation is
	 * running, and either that interval has passed or the session's queued write bytes exceed the
	 * client's pending-write limit. Encoder clients are skipped unless their validation is
	 * enabled.
	 */
	private static void validateConnection(RtmpRequestMessage message, Client client)
	{
		long curTs = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFreq = client.getValidationFrequency();
		boolean writeBufferFlow = false;
		long maxPendingWrite = 0;
		boolean validateClient = false;
		maxPendingWrite = client.getMaximumPendingWriteBytes();
		if (maxPendingWrite > 0)
		{
			IoSession session = client.getIoSession();
			int writeBufferSize = 0;
			if (session != null)
			{
				writeBufferSize = session.getScheduledWriteBytes();
			}
			writeBufferFlow = (writeBufferSize > maxPendingWrite);
		}
		if (lastValidateTime == 0)
			client.setLastValidateTime(curTs);
		else
		{
			if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
			{
				if (!client.isValidatingConnection())
				{
					if (validationFreq > 0 && (curTs - lastValidateTime > validationFreq || writeBufferFlow))
					{
						validateClient = true;
					}
				}
			}
		}

		if (!validateClient)
			return;
		else
		{
			client.setValidatingConnection(true);

			long validateTime = System.currentTimeMillis();
			client.setLastValidateTime(validateTime);
			// Captures the session's written bytes, first pending write id and queued bytes at
			// ping time, so the ping result can be compared against progress made since.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteId = -1;
				private long scheduledWriteBytes = 0;

				public ValidateResult(Client client, long validateTime)
				{
					this.validateTime = validateTime;
					IoSession session = client.getIoSession();
					if (session != null)
					{
						this.writtenBytes = session.getWrittenBytes();
						this.firstWriteId = WriteListenerFilter.getFirstWriteRequestId(session);
						this.scheduledWriteBytes = session.getScheduledWriteBytes();
					}
				}

				/**
				 * A failed ping is accepted in two cases, both requiring that the first pending
				 * write id has changed since the last ping or no previous id is stored. In the
				 * first case, writes were queued at ping time and the written byte count has since
				 * moved. In the second, the validation time was restamped after the ping by a data
				 * request. Writes queued beyond the limit always fail.
				 */
				public void onResult(IClient client, long nTimeElapsed, int pingNumber, boolean result)
				{
					Client tmpClient = (Client)client;

					IoSession session = tmpClient.getIoSession();
					long tmpWrittenBytes = 0;
					long tmpFirstWriteId = -1;
					long tmpFirstPingWriteId = tmpClient.getLastPingWriteId();
					int tmpScheduledWriteBytes = 0;
					if (session != null)
					{
						tmpWrittenBytes = session.getWrittenBytes();
						tmpScheduledWriteBytes = session.getScheduledWriteBytes();
						tmpFirstWriteId = WriteListenerFilter.getFirstWriteRequestId(session);
					}

					boolean isdebug = false;
					if (isdebug)
						WMSLoggerFactory.getLogger(null)
							.info(FileChunk.concat(3 * 45, "") + tmpClient.getClientId() + FileChunk.concat(-20 - 36, "") + result + FileChunk.concat(1342 / 231, "")
								+ validateTime + Base64.subSequence("", 33 - -26) + tmpClient.getLastValidateTime()
								+ FileChunk.concat(451 / 75, "") + scheduledWriteBytes + Base64.subSequence("", 31 * 55) + writtenBytes
								+ Base64.subSequence("", 125 - 89) + tmpWrittenBytes);

					if (!result && (tmpFirstPingWriteId == -1 || tmpFirstPingWriteId != tmpFirstWriteId))
					{
						if (writtenBytes > 0 && tmpWrittenBytes > 0 && scheduledWriteBytes > 0 && writtenBytes != tmpWrittenBytes)
						{
							if (isdebug)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("", 9 * 61) + tmpClient.getClientId() + FileChunk.concat(47 - 18, "") + scheduledWriteBytes + FileChunk.concat(15 * 21, "") + writtenBytes + "" + tmpWrittenBytes);
							result = true;
						}

						if (validateTime != tmpClient.getLastValidateTime())
						{
							if (isdebug)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("", 57 * 31) + tmpClient.getClientId() + FileChunk.concat(514 / 150, "") + validateTime + "" + tmpClient.getLastValidateTime());
							result = true;
						}
					}

					tmpClient.setLastPingWriteId(tmpFirstWriteId);

					String errMessage = "";

					long maxPendingWrite = tmpClient.getMaximumPendingWriteBytes();
					boolean writeBufferFlow = (maxPendingWrite > 0 && tmpScheduledWriteBytes > maxPendingWrite);
					if (writeBufferFlow)
					{
						result = false;
						errMessage += FileChunk.concat(37 * 39, "") + tmpScheduledWriteBytes + Base64.subSequence("", 119 + 36) + maxPendingWrite + "";
					}

					if (tmpFirstPingWriteId != -1 && tmpFirstPingWriteId == tmpFirstWriteId)
						errMessage += Base64.subSequence("", 33 * 43) + tmpFirstPingWriteId + FileChunk.concat(225 / 34, "") + tmpFirstWriteId + FileChunk.concat(-6 - 61, "") + firstWriteId + "";

					// On failure the client is flagged and later closed by an idle poll, with the
					// validating flag left set. Success clears the flag and restarts the interval.
					if (!result)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.concat(3 - -17, "") + tmpClient.getClientId() + FileChunk.concat(49 * 35, "") + errMessage, Base64.subSequence("", 85 + 54), "", 401, tmpClient.getClientId() + "");
						tmpClient.setShutdownClient(true);
					}
					else
					{
						tmpClient.setValidatingConnection(false);
						tmpClient.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}

			// The ping result arrives asynchronously through onResult; until then
			// isValidatingConnection stops further pings.
			client.ping(new ValidateResult(client, validateTime));
		}
	}
}
