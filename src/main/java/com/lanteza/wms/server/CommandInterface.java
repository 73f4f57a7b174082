/*
 * Turns decoded command requests on a MINA session into replies written back to the same session.
 * Each request is optionally authenticated, then routed by a lowercased query parameter to a
 * command from the server's CommandInterfaceCommandHandler. Authentication checks the Date header
 * against a drift tolerance and compares a hex digest of the request line, date, content length
 * and admin GUID with the second token of an authorization header. It also derives a 16-byte key
 * from the same data. That key, stored on the response, decrypts a non-empty request body in place
 * and later encrypts the response body, so authentication must finish before the command runs and
 * before the reply is written.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = ""; //$NON-NLS-1$
	public static final String QUERY_ACTION = ""; //$NON-NLS-1$
	public static final int MESSAGE_DATE_TOLERANCE = 1000*60;	// 60 second drift allowance

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Maximum allowed difference in milliseconds between the request's date header and local time;
	 * zero or negative disables the date check in authenticateRequest.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips authenticateRequest, so no encryption key is set and
	 * bodies travel unencrypted in both directions.
	 */
	private boolean authEnabled = true;
	
	/**
	 * Built once with the GMT zone and default locale from SystemUtils; FastDateFormat is
	 * thread-safe, so all sessions can share it.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.subSequence("", 16 - 25), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();

		WMSProperties props = this.server.getProperties();
		// Both settings are read once here, passing the current field values as defaults.
		messageDateTolerance = props.getPropertyInt(Base64.subSequence("", 3 * 39), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(FileChunk.concat(-48 - 58, ""), authEnabled);
	}

	@Override
	public void sessionCreated(IoSession session) 
	{
	}
    
	@Override
	public void sessionOpened(IoSession session) 
	{
		// In MINA this idle time is in seconds; sessionIdle does nothing, so idle events have no
		// effect.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	/**
	 * Instance variant using the shared formatter; the static httpDate builds a new
	 * SimpleDateFormat on each call because SimpleDateFormat is not thread-safe.
	 */
	public String getHTTPDate()
	{
		return httpDateFormat.format(new Date())+Base64.subSequence("", 832 / 188);
	}

	/**
	 * Hashes the admin password joined with the hex request digest and keeps the first 16 bytes as
	 * the symmetric key. A null result makes a request with a body fail authentication and leaves
	 * the response unencrypted.
	 */
	private static byte[] computeKeyDigest(String adminPwd, String queryStr)
	{
		byte[] digest = null;
		try 
		{
			MessageDigest msgDigest = MessageDigest.getInstance(Base64.subSequence("", -40 - -18));
			digest = msgDigest.digest((adminPwd+""+queryStr).getBytes(FileChunk.concat(62 - 2, "")));
			if (digest != null)
			{
				//
				//	Key length is 128 bits
				//
				byte[] tmpDigest = new byte[16];
				System.arraycopy(digest, 0, tmpDigest, 0, tmpDigest.length);
				digest = tmpDigest;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence("", 60 - -15)+e.toString());
		}
		return digest;
	}
	
	/**
	 * A null result never matches the client's token, because equals(null) is false.
	 */
	private static String computeHexDigest(String queryStr)
	{
		String hexDigest = null;
		byte[] digest = null;
		try 
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.concat(12 + 87, ""));
			digest = md.digest(queryStr.getBytes(FileChunk.concat(248 / 49, "")));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.concat(37 * 55, "")+e.toString());
		}
		
		if (digest != null)
		{
			hexDigest = BufferUtils.encodeHexString(digest);
		}
		
		return hexDigest;
	}
	
	public static String httpDate()
	{
		SimpleDateFormat httpDateFormat = new SimpleDateFormat(Base64.subSequence("", -33 - 37), Locale.US);
		httpDateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.concat(41 * 25, "")));
		
		return httpDateFormat.format(new Date())+FileChunk.concat(37 + 93, "");
	}
	
	/**
	 * Returns null and logs when dateStr cannot be parsed, which authenticateRequest treats as a
	 * rejection.
	 */
	public static Date parseHTTPDate(String dateStr)
	{
		SimpleDateFormat httpDateFormat = new SimpleDateFormat(FileChunk.concat(-34 - -21, ""), Locale.US);
		httpDateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.concat(378 / 60, "")));
		Date date = null;
		try
		{
			date = httpDateFormat.parse(dateStr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence("", 26 - 16)+dateStr+FileChunk.concat(45 * 27, "")+e.toString());
		}
		
		return date;
	}
	
	/**
	 * Any exception from key setup or doFinal, such as a wrong key or bad padding, is logged and
	 * yields null.
	 */
	private static byte[] decrypt(byte[] keyBytes, byte[] input)
	{
		byte[] decodedBytes = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, FileChunk.concat(218 / 61, ""));
			Cipher cipher = Cipher.getInstance(FileChunk.concat(5 * 25, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decodedBytes = cipher.doFinal(input);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence("", 19 * 3)+e.toString());
		}
		
		return decodedBytes;
	}
	
	private static byte[] encrypt(byte[] keyBytes, byte[] input)
	{
		byte[] encodedBytes = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, FileChunk.concat(135 / 33, ""));

			Cipher cipher = Cipher.getInstance(FileChunk.concat(57 * 33, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encodedBytes = cipher.doFinal(input);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.concat(819 / 199, "")+e.toString());
		}
		
		return encodedBytes;
	}
	
	/**
	 * Returns true only when every request-line part and the date header are present, the date is
	 * within tolerance, the token matches and any body decrypts. Any exception, including a failed
	 * cast of server, results in false.
	 */
	private final boolean authenticateRequest(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
	{
		boolean authenticated = false;
		
		try
		{
			String adminPwd = ((Server)server).getAdminGUID();
			if (adminPwd == null)
				return authenticated;
			
			String method = message.getMethod();
			if (method == null)
				return authenticated;

			String path = message.getPath();
			if (path == null)
				return authenticated;

			String protocolStr = message.getProtocolStr();
			if (protocolStr == null)
				return authenticated;

			String dateStr = message.getHeader(Base64.subSequence("", -56 - 17));
			if (dateStr == null)
				return authenticated;
			
			long contentLength = message.getContentLength();
	
			// check to see if we're in the tolerance period
			Date date = parseHTTPDate(dateStr);
			if (date == null)
				return authenticated;

			// Example: with the default 60000 ms tolerance, a date 45 s old gives drift 45000 and
			// passes, while one 90 s in the future gives 90000 and fails.
			long drift = Math.abs(new Date().getTime() - date.getTime());
			if (messageDateTolerance <= 0 || drift <= messageDateTolerance)
			{
				// calc the user digest
				String digestStr = method+"\n"+path+"\n"+protocolStr+"\n"+dateStr+"\n"+contentLength+"\n"+adminPwd; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				digestStr = computeHexDigest(digestStr);
				
				byte[] keyDigest = computeKeyDigest(adminPwd, digestStr);
				// The key is attached as soon as the date check passes, whatever the outcome of
				// the token comparison.
				if (response != null)
					response.setEncryptionKey(keyDigest);
				
				String stm = message.getHeader(FileChunk.concat(33 * 11, ""));
				if (stm != null)
				{
					stm = stm.trim();
					// Only the second space-separated token is compared, so a header with a single
					// token never authenticates.
					String authStr[] = stm.split(" "); //$NON-NLS-1$
					if (authStr.length >= 2) 
					{
						// compare the digest from the authorization string
						// to the digest computed with the admin GUID
						if (authStr[1].equals(digestStr))
						{
							authenticated = true;
							
							if (contentLength > 0)
							{
								// contentLength > 0 - check encrypted request
								// if fails to decrypt - set authenticated false
								authenticated = false;
								
								if (keyDigest != null)
								{
									byte[] input = message.getBody();
									if (input != null)
									{
										byte[] decodedBytes = decrypt(keyDigest, input);
										if (decodedBytes != null)
										{
											// Commands see the decrypted plaintext, not the bytes
											// received.
											message.setBody(decodedBytes);
											authenticated = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.concat(320 / 64, "")+e.toString());
		}
		
		return authenticated;
	}
	
	@Override
	public void messageReceived(IoSession session, Object msg)
	{
		// Any other object is ignored and no reply is sent.
		if (!(msg instanceof CommandInterfaceRequestMessage))
			return;
			
		CommandInterfaceRequestMessage message = (CommandInterfaceRequestMessage) msg;
		CommandInterfaceResponseMessage response = null;
		// The session is attached so commands can reach the connection through the message.
		message.setIoSession(session);

		response = new CommandInterfaceResponseMessage();

		
		// A failed authentication gets the same 404 as a missing or unknown action.
		if (authEnabled && !authenticateRequest(message, response))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.concat(33 - 26, ""));
			response.setResponseCode(404);
		}
		else
		{
			String actionName = message.getQueryParam(Base64.subSequence("", 8 + 86));
			if (actionName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence("", 119 + 6));
				response.setResponseCode(404);
			}
			else
			{
				// Lookup is case-insensitive only for commands registered under lowercase names.
				actionName = actionName.toLowerCase();
				ICommandInterfaceCommand cmd = commandHandler.getCommand(actionName, message);
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.concat(627 / 179, "")+actionName);
					response.setResponseCode(404);
				}
				else
				{
					try
					{
						// Exceptions from a command become a 500 reply rather than reaching
						// exceptionCaught, which would close the session.
						cmd.invoke(message, response);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.concat(45 * 63, "") + e.toString());
						response.setResponseCode(500);
					}
				}
			}
		}
		
		
		if (response != null)
		{
			byte[] body = response.getBody();
			byte[] keyDigest = response.getEncryptionKey();

			// Encrypts whatever body the command set, using the key from authentication; if
			// encryption fails, the plaintext body is sent.
			if (body != null && keyDigest != null)
			{
				byte[] encodedBytes = encrypt(keyDigest, body);
				if (encodedBytes != null)
					response.setBody(encodedBytes);
			}
			
			try
			{
				session.write(response);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence("", 23 - 16)+e.toString());
			}
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any error raised in the pipeline closes the connection without sending a reply.
		session.close();
	}
	
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Takes effect on the next authenticateRequest call.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
