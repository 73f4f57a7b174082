package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import java.util.List;
import java.util.Map;
import com.lanteza.wms.amf.AMFDataObj;

/**
 * NetConnectionSessionHandler calls the adapter with this connection while holding its monitor, so
 * service passes on one connection never overlap.
 */
public interface INetConnection
{
	public void callConnect(INetConnectionCallResult result, AMFDataObj appName, Object... args);

	public ResponseFunctions getRespFunctions();

	public void call(String method, INetConnectionCallResult result, Object... args);

	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... args);

	public MediaStreamMap getStreams();

	/**
	 * The handshake mode stored by the connection.
	 */
	public int getHandshake();

	public void setHandshake(int mode);

	public INetConnectionCallResult getHandshakeResult();

	public byte[] getLeftOverData();

	public void setLeftOverData(byte[] buf, int off, int len);

	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void clearPartialFunctions();

	public void addPartialFunction(Integer id, RequestFunction partialFunction);

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public String getStreamType();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void packetComplete();

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	public void close();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public AMFObj getResponseAMFObj(int streamId);

	/**
	 * May return null, and NetConnectionSessionHandler checks for that before each session event.
	 */
	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int rtt,boolean success);

	public void checkPingTimeout();

	public void doIdle();

	public void checkLastIdlePing();

	public long getTotalInBytes();

	public long getNextConfirmBytesReceived();

	public long incrementNextConfirmBytesReceived();

	public int getObjectEncoding();

	public INetConnectionPublisher getPublishHandler();

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);
}
