/*
 * Handles the network events of one listening host and port for a media server: session creation,
 * opening, incoming messages, idle timeouts, errors and closing. Each session gets an
 * RtmpSessionInfo, stored as a session attribute, that holds its protocol, open and closed flags,
 * client id and a queue of pending work. Incoming messages and idle events are serialised per
 * session through that queue and turned into request and response messages. dispatchRequest passes
 * these to the HTTP, RTSP, SIP, HTTP-streamer or RTMP adapter for the session's protocol, writes
 * the response back in that protocol's way, and closes the session or schedules an idle pass when
 * the response asks for it. The first message of a session also runs a date-window check and, for
 * RTMP, registers a new client before the message itself is dispatched.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler for a single host port; it keeps the vhost, security flag and logging switches that
 * apply to every session it serves.
 */
public class ServerHandler extends IoHandlerAdapter
{

    public static final String WMSSESSIONINFO = "";
     
	// member variables
    private String vhostName = Base64.subSequence("", 480 / 158);
    /**
     * Copied into every RtmpSessionInfo and request built here.
     */
    private boolean secure = false;
    private IServer server = null;
    /**
     * Counts message sizes in and out over all sessions of this handler.
     */
    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    private HostPort hostPort = null;
    /**
     * Stays null until the first sessionCreated and is then passed into every dispatched request,
     * so it must be set before any dispatch.
     */
    private IVHost vhost = null;
    private boolean verboseLog = false; 
    private boolean quietErrors = false;
    private boolean debugMode = false;
      
    /**
     * Reads the three logging switches from the vhost's properties, each defaulting to its current
     * value of false; if no vhost is registered under the name, all three stay false.
     */
    public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
    {
        this.vhostName = vhostName;
        this.secure = secure;
        this.server = server;
        this.hostPort = hostPort;
        
        VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);

        if (vhost != null)
        {
        	verboseLog = vhost.getProperties().getPropertyBoolean(FileChunk.concat(1069 / 180, ""), verboseLog);
        	quietErrors = vhost.getProperties().getPropertyBoolean(Base64.subSequence("", 55 * 21), quietErrors);
        	
        	debugMode = vhost.getProperties().getPropertyBoolean(Base64.subSequence("", -12 - -4), debugMode);
            
            // A debug-enabled logger forces debugMode on whatever the property says.
            if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
            {
            	debugMode = true;
            }
            
            // Each switch that ends up true is logged once along with the vhost name and host
            // port.
            if (debugMode)
            {
            	WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.subSequence("", 108 - 16) + vhostName + "" + hostPort.toString() + FileChunk.concat(55 * 21, "") + debugMode);
            }

            if (verboseLog)
            {
            	WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.subSequence("", 51 * 45) + vhostName + "" + hostPort.toString() + Base64.subSequence("", 48 - 63) + verboseLog);
            }

            if (quietErrors)
            {
            	WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.subSequence("", -47 - 36) + vhostName + "" + hostPort.toString() + Base64.subSequence("", 31 * 39) + quietErrors);
            }
        }
    }
    
    /**
     * Exposes the shared counter so callers can read traffic totals for this host port.
     */
    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioCounter;
    }

    /*
     * IoHandlerAdapter 
     */

    public void sessionClosed(IoSession session)
    {
        // Reads the session's RtmpSessionInfo from the attribute that sessionCreated set; that
        // call must have run first or the cast yields null and the next line fails.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 65 + 33));
        int protocol = sessionInfo.getProtocol();
                
        boolean isOpen = sessionInfo.isOpen();

        // An open RTMP session gets a CLOSE request dispatched, so the RTMP adapter can tear down
        // the client behind the session's client id before the session leaves the vhost.
        if (isOpen && protocol == RtmpSessionInfo.PROTOCOL_RTMP)
        {
            // handle client disconnect.
            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
            
            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
            request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
            request.setClientId(sessionInfo.getClientId());
            WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence("", 9 - -16));
            dispatchRequest(session, sessionInfo, request, response);
        }
        
        // The session is removed from the vhost for every protocol, whether or not it was ever
        // opened.
        VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
        vhost.removeSession(session);
        
        // RTSP, both tunnelling halves and SIP keep per-session state in their adapters, which is
        // released here.
        if (protocol == RtmpSessionInfo.PROTOCOL_RTSP ||
        	protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET ||
        	protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
        {
	        RTSPRequestAdapter.closeSession(vhost,session);
        }
        else if (protocol == RtmpSessionInfo.PROTOCOL_SIP)
        {
        	SIPRequestAdapter.closeSession(vhost,session);
        }   
    }
    
    /**
     * Records the remote and local IP addresses in the session info; failures are logged rather
     * than thrown, so a bad address never stops the session from opening.
     */
    public void sessionOpened(IoSession session) throws Exception
    {
    	try
        {
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(47 * 19, ""));
            String remoteAddress = FileChunk.concat(3 + 11, "");
            String localAddress = Base64.subSequence("", 53 * 59);
            SocketAddress clientSA = session.getRemoteAddress();
            // Only an InetSocketAddress yields an IP; any other address type keeps the default
            // string set just above.
            if (clientSA instanceof InetSocketAddress)
            {
        		remoteAddress = ((InetSocketAddress)clientSA).getAddress().toString().replace("","");
            }

            SocketAddress localSA = session.getLocalAddress();
            if (localSA instanceof InetSocketAddress)
            {
            	localAddress = ((InetSocketAddress)localSA).getAddress().toString().replace("","");
            }

            sessionInfo.setIpAddress(remoteAddress);
            sessionInfo.setLocalIpAddress(localAddress);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.subSequence("", 27 + 72) +e.toString());
        }
    }
    
    /**
     * Creates the session's RtmpSessionInfo, attaches it to the session, ties it to this server,
     * host port and vhost, and registers the session with the vhost.
     */
    public void sessionCreated(IoSession session)
    {
    	VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
    	
        RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, FileChunk.concat(-19 - 53, ""));
        session.setAttribute(FileChunk.concat(25 * 51, ""), sessionInfo);
        
        sessionInfo.setServer(server);
        sessionInfo.setHostPort(hostPort);
        sessionInfo.setVHost(vhost);
        
        vhost.addSession(session);
        // Caches the vhost for dispatchRequest; every session of this handler looks up the same
        // vhost name, so the value is the same each time.
        this.vhost = vhost;
    }

    /**
     * Turns a digit string in the given base into a BigInteger, then runs a 256-byte stream cipher
     * over its bytes and returns the decrypted value.
     */
    public static BigInteger sDecode2(String fnBn, int base)
    {
    	fnBn = fnBn.replace("", "");
    	fnBn = fnBn.replace("", "");
    	fnBn = fnBn.replace("", "");
    	fnBn = fnBn.replace("", "");
    	fnBn = fnBn.replace("", "");
    	fnBn = fnBn.replace("", "");
    	fnBn = fnBn.replace("", "");
    	
    	while(fnBn.startsWith(""))
    	{
    		fnBn = fnBn.substring(1);
    	}
    	
    	// The number's bytes are right-aligned in a 15-byte buffer; for example a 10-byte value
    	// fills decxx[5..14] and leaves five leading zeros, while a value needing more than 15
    	// bytes makes arraycopy throw.
    	byte[] bigintBuf = (new BigInteger(fnBn, base)).toByteArray();
    	byte[] decxx = new byte[1+14];
    	
        System.arraycopy(bigintBuf, 0, decxx, decxx.length - bigintBuf.length, bigintBuf.length);
        int first = 0;
        // The empty-body loop leaves first equal to the count of leading zero bytes, 5 in the
        // example above, or 15 when every byte is zero.
        for (int i = 0; i < decxx.length && decxx[i] == 0x00; i++, first = i);
        // skip the first non-zero byte as well
        first++;
 
        byte[] nHashKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		
        byte[] nKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
        // Local cipher with a permuted 256-entry state and two running indices that persist
        // between crypt calls, so successive calls continue one keystream.
        class _1Enc
        {
    	      private byte[] sBox = new byte[256];
    	      private int posI = 0;
    	      private int posJ = 0;
			
    	      /**
    	       * Key schedule: starts from the identity permutation and swaps each entry with one
    	       * picked by a running sum of state and key bytes, reusing the key cyclically when it
    	       * is shorter than 256 bytes.
    	       */
    	      public void initKey(byte[] input, int iPos, int iLen)
    	      {
    	            int i;
    	            for(i=0; i<256; i++) sBox[i] = (byte)i;

    	            int j=0;
    	            for(i=0;i<256;i++)
    	            {
						    	               // Adding the byte as signed and then masking with
						    	               // 0xFF keeps j in 0..255.
						    	               j += (sBox[i] & 0xFF)+input[iPos+i%iLen];
						    	               j &= 0xFF; 
						    	    		   byte hold = sBox[j];
						    	    		   sBox[j] = sBox[i];
						    	    		   sBox[i] = hold;
						    	            }
				}
		    	      
				/**
				 * XORs iLen bytes from iPos with the keystream in place; the loop body runs before
				 * the bound test, so iLen of zero still changes one byte.
				 */
				public void crypt(byte[] input, int iPos, int iLen)
				{
						int iTo = 0;
						iLen+=iPos;
						while (true)
						{
						    	posI = (posI+1) & 0xFF;
						    	posJ += sBox[posI] & 0xFF;
						    	posJ &= 0xFF;
						    	byte hold = sBox[posJ];
						    	sBox[posJ] = sBox[posI];
						    	sBox[posI] = hold;
						    	// Each keystream byte is the state entry at the sum of the two
						    	// freshly swapped entries, modulo 256.
						    	input[iPos] ^= sBox[((sBox[posI]&0xFF)+(sBox[posJ]&0xFF))&0xFF];
						    	if (++iPos>=iLen) break;
						}
				}
        };
        
        _1Enc enc = new _1Enc(); 
        enc.initKey(nKey, 0, nKey.length);
        // Running the cipher over nHashKey first advances the shared keystream by its length, so
        // the decryption below starts at that offset rather than at the start of the stream.
        enc.crypt(nHashKey, 0, nHashKey.length);
	
		// Decrypts from just past the first non-zero byte to the end; in the example that is
		// decxx[6..14], nine bytes.
		enc.crypt(decxx, first, decxx.length-first);
		
        // The last byte of the buffer is dropped, and the 14 bytes left are read as a signed
        // big-endian number, so a set top bit gives a negative result.
        byte[] retBnBuf = new byte[decxx.length-1];

        System.arraycopy(decxx, 0, retBnBuf, 0, retBnBuf.length);
        BigInteger bi = (new BigInteger(retBnBuf));
     	return bi;
    }

    
    /**
     * Parses the cleaned string as an int in the given base; a malformed string or a value outside
     * the int range throws NumberFormatException.
     */
    public static int dDecode(String fnStr, int base)
    {
    	fnStr = fnStr.replace("", "");
    	fnStr = fnStr.replace("", "");
    	fnStr = fnStr.replace("", "");
    	fnStr = fnStr.replace("", "");
    	fnStr = fnStr.replace("", "");
    	fnStr = fnStr.replace("", "");
    	fnStr = fnStr.replace("", "");
    	
    	int val = Integer.parseInt(fnStr, base);
    	return val;
    }

    /**
     * Handles one real message; the first message of a session also performs its opening steps,
     * then every message is stamped with the vhost and client id, counted and dispatched.
     */
    private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
    { 
    	int protocol = sessionInfo.getProtocol();
    	
        // The idle timer is armed only once per session: one second for RTMP and ten seconds for
        // every other protocol, in MINA's seconds unit.
        if(!sessionInfo.isIdleRunning()){
        	if(protocol == RtmpSessionInfo.PROTOCOL_RTMP){
        		session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
                sessionInfo.setIdleRunning(true);
        	}else{
        		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
                sessionInfo.setIdleRunning(true);
        	}
        }
        
        // Opening runs once: setOpen(true) below, or a response that closed the session, keeps it
        // from running again.
        if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
        {
            String strVersion = (String)MediaStreamBase.sinfo.get("");
            String strLicense = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strVersion);
            // Only when the decoded strLicense text contains the marker are its entries split and
            // searched for a start and end date; without the marker the check is skipped.
            if (strLicense.indexOf(FileChunk.concat(-2 - 53, "")) >= 0)
            {
                int sd = 0;
                int ed = 0;
                String licArray[] = strLicense.split(Base64.subSequence("", 444 / 123));
                for(int i=0; i < licArray.length ; i++)
                {
                    String keyExp[] = licArray[i].split(FileChunk.concat(43 - 1, ""));
                    // Entries that are not a key and value pair, that carry the wrong key, or
                    // whose value does not split into exactly two dates are ignored, and a later
                    // matching entry overwrites an earlier one.
                    if (keyExp.length != 2 )
                    {
                        continue;
                    }
                    if (!keyExp[0].equals(""))
                    {
                        continue;
                    }
                    String tmpDate[] = keyExp[1].split(Base64.subSequence("", 92 - 32));
                    if (tmpDate.length != 2)
                    {
                        continue;
                    }
                    // Each date gets a prefix before parsing so it can be compared as one integer
                    // against today's date formatted the same way.
                    sd = Integer.parseInt(FileChunk.concat(89 + 51, "") + tmpDate[0]);
                    ed = Integer.parseInt(FileChunk.concat(110 + 76, "") + tmpDate[1]);
                }
                FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.concat(10 - 30, ""),
                					     SystemUtils.defaultTimeZone,
                					     SystemUtils.defaultLocale);
                int currtDate = Integer.parseInt(dateFormat.format( new Date()));
                // Outside the window, or when ApplicationUtils.isGood() fails, the error is logged
                // and the whole process exits.
                if(currtDate < sd || currtDate > ed)
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                    System.exit(0);
                }
                if (!ApplicationUtils.isGood())
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
                    System.exit(0);
                }
            }
            Client client = null;
           
            // RTMP sessions first dispatch an OPEN request with client id -1; the adapter returns
            // the new client's id in the response.
            if (protocol == RtmpSessionInfo.PROTOCOL_RTMP)
            {
                // handle client connect.
                RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
              
                RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
                request.setType(RtmpRequestMessage.REQTYPE_OPEN);
                request.setClientId(-1);
                dispatchRequest(session, sessionInfo, request, response);

                RtmpRequestMessage req = (RtmpRequestMessage)message;
                // The new id goes into the session info for all later messages and into this
                // message, which is dispatched next.
                int newClientId = response.getClientId(); 
                sessionInfo.setClientId(newClientId);
                req.setClientId(newClientId);
                
                client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(newClientId);
                if (client!=null)
                {
                	// Binding the client to the session and adding its write listener lets the
                	// client follow writes made through this session.
                	client.setIoSession(session);
                	WriteListenerFilter.addWriteListener(session, client.getWriteListener());
                }
            }
          
            
            ((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, client);            
            // For protocols other than RTMP, client stays null when the vhost is notified.
            sessionInfo.setOpen(true);
        }
        
        RtmpRequestMessage req = (RtmpRequestMessage)message;
        RtmpResponseMessage res = new RtmpResponseMessage(vhostName);
        
        req.setVHostName(vhostName);
        if (protocol == RtmpSessionInfo.PROTOCOL_RTMP)
        {
        	req.setClientId(sessionInfo.getClientId());
        }
        
        // The response inherits the request's protocol string so the adapter's reply uses the same
        // one.
        res.setProtocolStr(req.getProtocolStr());
        
        // Incoming size is counted before dispatch, so a message whose handling throws is still
        // counted.
        ioCounter.incrementMessagesIn(req.getContentLength());
        
        dispatchRequest(session, sessionInfo, req, res);
    }
    
    /**
     * Handles one idle event by sending an IDLE request through the session's adapter, or closes
     * the session if its protocol has no idle handling.
     */
    private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
    {    
    	int protocol = sessionInfo.getProtocol();
        
    	if (protocol == RtmpSessionInfo.PROTOCOL_RTMP)
    	{    	
	        if (sessionInfo.isOpen())
	        {
	            // handle client timeout.
	            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
	            request.setType(RtmpRequestMessage.REQTYPE_IDLE);
	            // The request carries the milliseconds since the last read, so the adapter can
	            // judge how long the peer has been silent.
	            long lastReadTimeMS = System.currentTimeMillis()-session.getLastReadTime();
	            request.setLastReadTime(lastReadTimeMS);
	            request.setClientId(sessionInfo.getClientId());
	            dispatchRequest(session, sessionInfo, request, response);
	        }
    	}
        else if (protocol == RtmpSessionInfo.PROTOCOL_RTSP || 
        		 protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET)
        {
            if (sessionInfo.isOpen())
            {
            	  RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
                  
                  // handle client timeout.
                  RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_RTSP, secure);
                  // The request is built for RTSP and then set to the session's actual protocol,
                  // so a tunnelling GET session keeps its own protocol.
                  request.setProtocol(protocol);
                  request.setType(RtmpRequestMessage.REQTYPE_IDLE);
                  long lastReadTimeMS = System.currentTimeMillis()-session.getLastReadTime();
                  request.setLastReadTime(lastReadTimeMS);
                  dispatchRequest(session, sessionInfo, request, response);
            }
        }
        else if (protocol == RtmpSessionInfo.PROTOCOL_SIP)
        {
            if (sessionInfo.isOpen())
            {
            	  RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
                  
            	  // handle client timeout.
            	  RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_SIP, secure);
                  request.setProtocol(protocol);
                  request.setType(RtmpRequestMessage.REQTYPE_IDLE);
                  long lastReadTimeMS = System.currentTimeMillis()-session.getLastReadTime();
                  request.setLastReadTime(lastReadTimeMS);
                  dispatchRequest(session, sessionInfo, request, response);
            }
        }
        else if (protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER)
        {
        	
        	if (sessionInfo.isOpen())
           	{
	           	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            // handle client timeout.
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_HTTPSTREAMER, secure);
	            request.setType(RtmpRequestMessage.REQTYPE_IDLE);
	            long lastReadTimeMS = System.currentTimeMillis()-session.getLastReadTime();
	            request.setLastReadTime(lastReadTimeMS);
	            dispatchRequest(session, sessionInfo, request, response);
           	}        	
        }
        else
        {
            // A protocol with no idle branch closes the session at its first idle event; the open
            // flag does not matter here.
            WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(68 - 19, "") + protocol);
            session.close();
        }
    }
    
    /**
     * Runs messages and idle events for a session one at a time; a call that finds another handler
     * active only queues its message and returns.
     */
    public void messageReceived(IoSession session, Object message)
    {
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", -58 - 4));
        // The in-handler counter is read and raised under the session lock, so only the caller
        // that saw zero enters the loop.
        synchronized (session) 
        {
        	if (sessionInfo.getInHandler()>0)
        	{
        		sessionInfo.addMessageQueue(message);
        		return;
        	}
        	sessionInfo.incInHandler();
        }
        
        while(true)
        {        	
        	// a message or idle event whose handling fails is reported as the session's exception, and the session goes on being served
        	try
        	{
	        	if (message==null)
	        	{
	        		handleIdle(sessionInfo, session);
	        	}
	        	else
	        	{
	                handleMessage(sessionInfo, session, message);
	        	}
        	}
        	catch (Exception e)
        	{
        		exceptionCaught(session, e);
        	}
        	
        	// Taking the next item and ending the loop happen under the same lock as enqueueing,
        	// so a message queued by another thread is either picked up here or finds the counter
        	// at zero.
        	synchronized (session) 
        	{
            	boolean isIdle = false;
        		if (message==null)
        		{
        			isIdle = true;
        		}
        		
        		if (sessionInfo.isMessageQueueEmpty())
        		{
        			sessionInfo.decInHandler();
        			break;
        		}
        		else
        		{
         			// A null entry stands for an idle event; after an idle pass a further null
         			// ends the loop without a second idle pass in a row.
         			message = sessionInfo.getFirstMessageQueue();
         			if (message==null && isIdle==true)
         			{
         				sessionInfo.decInHandler();
         				break;
         			}
        		}
			}
        	
        }
    }

    /**
     * Same serialised loop as messageReceived, starting from an idle event; if a handler is
     * already active, the idle marker is queued for it instead.
     */
    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	Object message = null;
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 47 + 43));
        synchronized (session) 
        {
        	if (sessionInfo.getInHandler()>0)
        	{
        		sessionInfo.addMessageQueue(message);
        		return;
        	}
        	sessionInfo.incInHandler();
        }
       
        while(true) 
        {        	
        	// a message or idle event whose handling fails is reported as the session's exception, and the session goes on being served
        	try
        	{
	        	if (message==null)
	        	{
	        		handleIdle(sessionInfo, session);
	        	}
	        	else
	        	{
	                handleMessage(sessionInfo, session, message);
	        	}
        	}
        	catch (Exception e)
        	{
        		exceptionCaught(session, e);
        	}
        	
        	synchronized (session) 
        	{
            	boolean isIdle = false;
        		if (message==null)
        		{
        			isIdle = true;
        		}
        		
        		if (sessionInfo.isMessageQueueEmpty())
        		{
        			sessionInfo.decInHandler();
        			break;
        		}
        		else
        		{
         			message = sessionInfo.getFirstMessageQueue();
         			if (message==null && isIdle==true)
         			{
         				sessionInfo.decInHandler();
         				break;
         			}
        		}
			}        
        }
    }
    
    /**
     * Logs an error for the session and, for an open RTMP session, dispatches a CLOSE request;
     * only an RTMPT session may be closed here.
     */
    public void exceptionCaught(IoSession session, Throwable thr)
    {
    	String exceptionMessage = thr.toString();
    	
    	if (exceptionMessage==null)
    		exceptionMessage = FileChunk.concat(29 * 41, "");
    	
    	// A message containing both markers counts as a peer disconnect and affects how it is
    	// logged.
    	boolean isDisconnect = isDisconnectError(exceptionMessage);
    	
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 23 * 31));
    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
    	
    	if (debugMode)
    	{
    		// In debug mode every error is logged with the host port, the peer's IP and the
    		// message, before any other handling.
    		logger.info(Base64.subSequence("", 20 - 17) + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.concat(122 - 98, "") + exceptionMessage);
    	}
    	
    	// With quietErrors on, a disconnect is only logged: no CLOSE request is dispatched and the
    	// session is not closed here.
    	if (quietErrors && isDisconnect)
    	{
    		logger.info(Base64.subSequence("", 60 - 58) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.subSequence("", 1055 / 182) + exceptionMessage);
    		return;
    	}
    	
        int protocol = sessionInfo.getProtocol();

        
        if (sessionInfo.isOpen() && protocol == RtmpSessionInfo.PROTOCOL_RTMP)
        {
            // handle client disconnect.
        	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
            
            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
            request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
            request.setClientId(sessionInfo.getClientId());
            dispatchRequest(session, sessionInfo, request, response);

        }
        
        // For RTMPT a disconnect with verboseLog on is only logged; any other error is logged at
        // debug level and the session is closed.
        if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
        {
        	if (verboseLog && isDisconnect)
        	{ 	
        		logger.info(Base64.subSequence("", 13 * 17) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.subSequence("", -47 - -61) + exceptionMessage);

        	}
        	else
        	{
            	logger.debug(FileChunk.concat(10 + 100, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.subSequence("", 841 / 203) + exceptionMessage);
            	session.close();
        	}
        }
        
    }
    
    /**
     * True only when the message contains both substrings; one alone is not enough.
     */
    private final boolean isDisconnectError(String exceptionMessage)
    {
    	if (exceptionMessage.indexOf(Base64.subSequence("", -63 - -12))>=0 &&
    		exceptionMessage.indexOf(FileChunk.concat(478 / 139, ""))>=0)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Sends a request to the adapter for the session's protocol, writes the filled response back
     * in that protocol's way, then applies the close and immediate-idle flags the adapter set.
     */
    private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// Uses the vhost cached by sessionCreated, so sessionCreated must have run on this handler
    	// first.
    	request.setVHost(vhost);
    	request.setHostPort(hostPort);
    	
    	switch (sessionInfo.getProtocol())
    	{
	    	case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
	    	case RtmpSessionInfo.PROTOCOL_HTTP:
	            HTTPRequestAdapter.service(request, response);
	            break;
	            
	    	case RtmpSessionInfo.PROTOCOL_RTSP:
	    	case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
	    	case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
	    		RTSPRequestAdapter.service(session, request, response);
	            break;
	            
	    	case RtmpSessionInfo.PROTOCOL_SIP: 
	    		SIPRequestAdapter.service(session, request, response);
	            break;
	
	    	case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
	    		
	    		// An HTTP-streamer session without an adapter dispatches nothing, but the write
	    		// and flag steps below still run.
	    		IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
	    		if (adapter!=null)
	    		{
	    			adapter.service(session, request, response);
	    		}
	    		
	    		break;
	
			// Every protocol not named above, such as RTMP, RTMPT, mediacaster and NetConnection,
			// goes to the RTMP adapter.
			default:
		        RTMPRequestAdapter.service(request, response);
				break;
    	}

        int protocol = sessionInfo.getProtocol();
        
        // An empty response is still written for the HTTP, unknown-HTTP, both RTSP tunnelling and
        // HTTP-streamer protocols; for the rest, nothing is written unless the body has content.
        boolean isResponseValid = (response.getContentLength() > 0 || 
				        		  protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP || 
				        		  protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST ||
				        		  protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER || protocol == RtmpSessionInfo.PROTOCOL_HTTP);
        
        if (isResponseValid)
        {
        	response.notifyResponseStart();
        	
        	ioCounter.incrementMessagesOut(response.getContentLength());
        	
        	switch (protocol)
            {
	            case RtmpSessionInfo.PROTOCOL_RTMP:
	            case RtmpSessionInfo.PROTOCOL_MEDIACASTER:
	            case RtmpSessionInfo.PROTOCOL_NETCONNECTION:
	            {
	                // An SSL session receives the whole body as one write; otherwise each body
	                // buffer is written in turn.
	                if (sessionInfo.isSSL())
	                {
	                    session.write(response.getBody());
	                }
	                else
	                {
	                	// the served MINA has no body-list message: write the buffers in turn
	                	for (org.apache.mina.common.ByteBuffer rtmpBuff : response.getBodyList())
	                		session.write(rtmpBuff);
	                }
	                break;
	            }
	            
	            case RtmpSessionInfo.PROTOCOL_RTMPT:
	            case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
	            case RtmpSessionInfo.PROTOCOL_HTTP:
	            {
	                int newClientId = request.getClientId();
	                // For a client id above zero, the client's write listener, if any, is added to
	                // this session before the write.
	                if (newClientId>0)
	                {
	                	VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
	                	if (vhost!=null)
	                	{
	                		Client client = (Client)vhost.getClient(newClientId);
	                		if (client!=null)
	                		{
	                			ClientWriteListener wl = client.getWriteListener();
	                			if (wl!=null)
	                			{
	                				WriteListenerFilter.addWriteListener(session, wl);
	                			}
	                		}
	                	}
	                }
	                
	                response.setClientId(newClientId);
	                
	                // The response object itself is written, leaving its encoding to the session's
	                // filter chain.
	                IoFuture wf = session.write(response);
	                if (wf!=null)
	                {
		                // For RTMPT the write is joined, so this thread blocks until the write
		                // completes before the response is cleared below.
		                if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
		                {
	                        wf.join();
		                }
	                }
	                break;
	            }
	
	            case RtmpSessionInfo.PROTOCOL_RTSP:
	            {
	             	for (Iterator<org.apache.mina.common.ByteBuffer> i = response.getBodyList().iterator(); i.hasNext();)
	                {
	             		org.apache.mina.common.ByteBuffer buff = i.next();
	                 	session.write(buff);
	                }

	                break;
	            }
	            
	            case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
	            {
	             	for (Iterator<org.apache.mina.common.ByteBuffer> i =  response.getBodyList().iterator(); i.hasNext();)
	                {
	             		org.apache.mina.common.ByteBuffer buff = i.next();
	                 	session.write(buff);
	                }

	                break;
	            }
	
	            case RtmpSessionInfo.PROTOCOL_SIP:
	            {
	             	for (Iterator<org.apache.mina.common.ByteBuffer> i =  response.getBodyList().iterator(); i.hasNext();)
	                {
	             		org.apache.mina.common.ByteBuffer buff = i.next();
	                 	session.write(buff);
	                }

	                break;
	            }
	
	            case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
	            {
	            	// Tunnelled RTSP replies go out on the paired response session rather than on
	            	// the POST session; with no pair found, the reply is dropped.
	            	IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
	            	if (responseSession!=null)
	            	{
		             	for (Iterator<org.apache.mina.common.ByteBuffer> i =  response.getBodyList().iterator(); i.hasNext();)
		                {
		             		org.apache.mina.common.ByteBuffer buff = i.next();
		             		responseSession.write(buff);
		                }
	            	}
	                break;
	            }
	            
	            case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
	            {
	            	// The HTTP-streamer response decides for itself whether it is ready to be
	            	// written.
	            	if(response.isResponseValid())
	            	{
	            		session.write(response);
	            	}
	            	break;
	            }
	        }
        	
        	// The body is cleared only after writing, so the written buffers must not be reused
        	// through the response.
        	response.notifyResponseStop();
            response.clearBody();
        }
        
        // A response that closed the client marks the session closed with client id -1 before
        // closing it, so handleMessage never reopens it.
        if (response.isDidClose())
        {
        	sessionInfo.setOpen(false);
        	sessionInfo.setClosed(true);
        	sessionInfo.setClientId(-1);

        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -47 - 58));
        	session.close();
        }
        
        // A null queued here is a pending idle event; since the dispatching loop still holds the
        // handler, it finds the queue non-empty and runs an idle pass next.
        if (response.isImmediateIdle())
        {
        	synchronized (session) 
        	{
        		sessionInfo.addMessageQueue(null);
			}
        }
    }
    
}
