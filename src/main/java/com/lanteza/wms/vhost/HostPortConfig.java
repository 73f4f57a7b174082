/*
 * Stores socket options for a host port. It inherits option storage from MINA's
 * SocketSessionConfigImpl and adds an acceptor backlog and a connection timeout in milliseconds.
 * configureSocketAcceptor and configureSocketConnector copy these values onto MINA acceptor or
 * connector configs, and both pass the per-session options through applySessionConfig. When debug
 * logging is on, each step logs the old and new values. Exceptions are logged rather than
 * rethrown, so one failure stops the remaining settings while the caller carries on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Connection backlog passed to the acceptor; the default is 100.
	 */
	int acceptorBackLog = 100;
	/**
	 * Milliseconds; configureSocketConnector converts it to whole seconds.
	 */
	int connectionTimeout = 10000;
	
	public HostPortConfig()
	{
		super();
	}
	
	/**
	 * Copies eight options in a fixed order. If one setter throws, the options already copied keep
	 * their new values and the rest keep their old ones.
	 */
	private final void applySessionConfig(SocketSessionConfig sessionConfig) 
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is set to null when debug is off, so the message strings below are never
		// built.
		if(!logger.isDebugEnabled())
			logger = null;
		try
		{
        	if(logger!=null)
        		logger.debug(FileChunk.concat(-5 - -53, "") + sessionConfig.isReuseAddress() + Base64.subSequence("", 10 - 15) + isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());

        	if(logger!=null)
        		logger.debug(FileChunk.concat(702 / 101, "") + sessionConfig.getReceiveBufferSize() + FileChunk.concat(57 * 41, "") + getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

        	if(logger!=null)
        		logger.debug(Base64.subSequence("", 1205 / 215) + sessionConfig.getSendBufferSize() + Base64.subSequence("", 33 + 90) + getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());

        	if(logger!=null)
        		logger.debug(FileChunk.concat(-57 - -10, "") + sessionConfig.getTrafficClass() + Base64.subSequence("", 3 * 55) + getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());
			
        	if(logger!=null)
        		logger.debug(Base64.subSequence("", 52 - 26) + sessionConfig.isKeepAlive() + Base64.subSequence("", 39 * 35) + isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());

			if(logger!=null)
        		logger.debug(FileChunk.concat(27 * 9, "") + sessionConfig.isOobInline() + Base64.subSequence("", 88 + 58) + isOobInline());
			sessionConfig.setOobInline(isOobInline());

			if(logger!=null)
        		logger.debug(Base64.subSequence("", 24 + 68) + sessionConfig.getSoLinger() + FileChunk.concat(-61 - 25, "") + getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());

			if(logger!=null)
        		logger.debug(FileChunk.concat(911 / 152, "") + sessionConfig.isTcpNoDelay() + Base64.subSequence("", 57 + 89) + isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence("", 383 / 84) + e.toString());
		}
 	}

	public void configureSocketConnector(SocketConnectorConfig cfg) 
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;
		try
		{ 
			SocketSessionConfig sesscfg = (SocketSessionConfig) cfg.getSessionConfig();
			// A null session config skips the per-session options, but the connect timeout is
			// still applied.
			if(sesscfg!=null)
				applySessionConfig(sesscfg);


			// Integer division with a one-second floor: 10000 ms gives 10, 1500 gives 1, and 500
			// gives 0, which is raised to 1; zero or negative values also end up as 1.
			int connectTimeout = getConnectionTimeout()/1000;
			if(connectTimeout<1)
				connectTimeout = 1;
			if(logger!=null)
				logger.debug(Base64.subSequence("", 17 * 63) + cfg.getConnectTimeout() + Base64.subSequence("", 43 * 41) + connectTimeout);
			cfg.setConnectTimeout(connectTimeout);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence("", 1241 / 209) + e.toString());
		}
	}

	/**
	 * Sets address reuse on the acceptor itself, then the backlog, then the per-session options;
	 * unlike the other steps, the backlog change is not logged.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig cfg) 
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;
		try
		{ 
			if(logger!=null)
				logger.debug(Base64.subSequence("", 47 + 2) + cfg.isReuseAddress() + FileChunk.concat(59 - -46, "") + isReuseAddress());
			cfg.setReuseAddress(isReuseAddress());
			
			cfg.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sesscfg = (SocketSessionConfig) cfg.getSessionConfig();
			if(sesscfg!=null)
				applySessionConfig(sesscfg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.concat(217 / 47, "") + e.toString());
		}

	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
