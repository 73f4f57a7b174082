/*
 * Drives one RTMP connection's handshake and message exchange, with service called once per
 * incoming message. The connection's handshake state picks the path. At 0 the handshake is sent.
 * At 1 the peer's handshake bytes are collected across calls, and a reply is sent once enough have
 * arrived. From then on, incoming bodies are parsed, byte-count acknowledgements are queued, and
 * queued responses and any publisher output are written to the response stream. State lives on the
 * INetConnection, so calls for one connection are expected to arrive in order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	/**
	 * Exceptions, including a ClassCastException when netConnectionObj is not a NetConnection, are
	 * logged and printed, not rethrown, so one bad message does not end the caller's loop.
	 */
	public static void service(INetConnection netConnectionObj, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		try
		{
			int handshake = netConnectionObj.getHandshake();

			if (handshake == 0)
			{
				OutputStream outputStream = response.getOutputStream();
				// The buffer is 1537 bytes: a leading version byte 3, then the handshake bytes
				// copied from offset 1.
				byte[] handshakeBuffer = new byte[1537];
				handshakeBuffer[0] = 3;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeBuffer, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				outputStream.write(handshakeBuffer);
				netConnectionObj.setHandshake(1);
				return;
			}

			int contentLength = message.getContentLength();
			int headerLength = message.getHeaderLength();
			ByteBuffer body = message.getBody();

			((NetConnection) netConnectionObj).incrementTotalInBytes(contentLength);

			byte[] handShakeData = null;

			if (handshake == 1)
			{
				if (contentLength == 0)
					return;
				// Any bytes kept from an earlier short read are prepended, so a handshake split
				// over several messages is rebuilt in order.
				handShakeData = readPayload(netConnectionObj, body, headerLength, contentLength);
				if (handShakeData.length < (RequestConnectHandshake.HANDSHAKESIZE * 2) + 1)	// test for enough handshake data or wait for more
				{
					netConnectionObj.setLeftOverData(handShakeData, 0, handShakeData.length);
					return;
				}
				// The handshake is taken from offset 1, past the leading version byte.
				byte[] clientHandshake = RequestConnectHandshake.generateClientHandshake(handShakeData, 1);
				OutputStream outStream = response.getOutputStream();
				outStream.write(clientHandshake);
				netConnectionObj.setHandshake(2);
				// The body buffer was already consumed and released by readPayload, so zeroing the
				// length stops it from also being parsed as messages below.
				contentLength = 0;

				INetConnectionCallResult result = netConnectionObj.getHandshakeResult();
				if (result != null)
					result.onResult(netConnectionObj, null, null);
			}

			if (contentLength > 0)
			{
				netConnectionObj.setLastValidateTime(System.currentTimeMillis());

				List<Integer> ackList = new ArrayList<Integer>();
				NetConnectionProcessData.processNextRequest(netConnectionObj, body, headerLength, contentLength, ackList);
				if (ackList.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.concat(70 - 59, "") + ackList.size());

				netConnectionObj.packetComplete();

				netConnectionObj.checkPingTimeout();
				netConnectionObj.checkLastIdlePing();

				long totalBytesReceived = netConnectionObj.getTotalInBytes();

				// The 32-bit count is written big-endian, and totals above 32 bits keep only their
				// low bits. For example, 300000 (0x493E0) is sent as 00 04 93 E0.
				if (totalBytesReceived > netConnectionObj.getNextConfirmBytesReceived())
				{
					netConnectionObj.incrementNextConfirmBytesReceived();
					// acknowledgement: chunk stream 2, type 3, the bytes received so far
					byte[] ack = {0x02, 0, 0, 0, 0, 0, 4, 0x03, 0, 0, 0, 0, (byte) (totalBytesReceived >> 24), (byte) (totalBytesReceived >> 16), (byte) (totalBytesReceived >> 8), (byte) totalBytesReceived};
					ResponseFunction resp = new ResponseFunction(netConnectionObj);
					resp.addBytes(ack);
					netConnectionObj.getRespFunctions().add(resp);
				}

				netConnectionObj.setLastValidateTime(System.currentTimeMillis());
			}

			// Only bytes from the queued responses are added to the outgoing total. Bytes written
			// by the publisher are not counted here.
			int totalSent = 0;

			OutputStream outStream = response.getOutputStream();

			ResponseFunctions respFunctions = netConnectionObj.getRespFunctions();
			if (respFunctions.isPending())
			{
				totalSent += respFunctions.output(outStream, netConnectionObj.getSendChunkSize());
			}

			INetConnectionPublisher publishHandler = netConnectionObj.getPublishHandler();
			if (publishHandler != null)
			{
				long stats[] = new long[8];
				publishHandler.play(netConnectionObj, outStream, stats);
			}

			((NetConnection) netConnectionObj).incrementTotalOutBytes(totalSent);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.subSequence("", -41 - -35) + ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * Joins any kept bytes with contentLength body bytes read from headerLength. The kept data is
	 * cleared first so it is never used twice. The body buffer is released, so callers must not
	 * read it afterwards.
	 */
	private static byte[] readPayload(INetConnection netConnectionObj, ByteBuffer body, int headerLength, int contentLength)
	{
		byte chunk[] = null;
		byte hsData[] = netConnectionObj.getLeftOverData();
		netConnectionObj.clearLeftOverData();
		if (hsData != null)
		{
			chunk = new byte[hsData.length + contentLength];
			System.arraycopy(hsData, 0, chunk, 0, hsData.length);
			body.position(headerLength);
			body.get(chunk, hsData.length, contentLength);

		}
		else
		{
			chunk = new byte[contentLength];
			body.position(headerLength);
			body.get(chunk);
		}
		body.release();
		return chunk;
	}
}
