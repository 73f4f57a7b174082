/*
 * Builds a text report of the virtual hosts named by VHostSingleton and writes it as the HTTP
 * response body. It walks each host, then each application folder, then each running application's
 * instances, and then each instance's clients, HTTP streamer sessions and RTP sessions. Each level
 * appends values between fixed text fragments obtained from FileChunk.concat and
 * Base64.subSequence, and appendConnectionCounter gives hosts, applications and instances the same
 * counter layout. Free-text values pass through escapeXML, optional ones through fixNull first,
 * and one timestamp taken at the start feeds every elapsed-time value.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.IoSession;

// HTTP provider that reports the virtual hosts, applications, application instances
// and their client, HTTP streamer and RTP sessions
public class HTTPServerInfoXML extends HTTProvider2Base
{
	// append the connection counter stats
	private final void appendConnectionCounter(StringBuffer sb,ConnectionCounter cc)
	{
		// Appends the counter's current, total, accepted and rejected values in that order, each
		// wrapped in its own pair of fixed fragments.
		sb.append(FileChunk.concat(-14 - -5, "")+cc.getCurrent()+FileChunk.concat(250 / 47, ""));
		sb.append(FileChunk.concat(906 / 146, "")+cc.getTotal()+FileChunk.concat(38 + 46, ""));
		sb.append(FileChunk.concat(45 * 19, "")+cc.getTotalAccepted()+Base64.subSequence("", 87 + 49));
		sb.append(FileChunk.concat(-7 - 23, "")+cc.getTotalRejected()+FileChunk.concat(49 * 13, ""));
	}

	/**
	 * Turns null into an empty string and returns any other value unchanged, so escapeXML gets
	 * text rather than null for referrer and query strings.
	 */
	public String fixNull(String str) {
		if (str == null) return "";
		return str;
	}

	/**
	 * Replaces the five characters & < > " and ' with their entity forms and copies every other
	 * character as is, so "a<b&'c" becomes "a&lt;b&amp;&apos;c"; null input returns null, and the
	 * builder starts at the input length and grows as entities lengthen the text.
	 */
	private static String escapeXML(String str)
	{
		if (str == null)
			return null;
		StringBuilder ret = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': ret.append("&amp;"); break;
				case '<': ret.append("&lt;"); break;
				case '>': ret.append("&gt;"); break;
				case '"': ret.append("&quot;"); break;
				case '\'': ret.append("&apos;"); break;
				default: ret.append(c); break;
			}
		}
		return ret.toString();
	}
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns before building anything and writes
		// nothing to the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The whole report is built in memory and written in one call at the end, so nothing
		// reaches the client until every host has been walked.
		StringBuffer sb = new StringBuffer();
		
		// Taken once, so the validate, idle and last-request ages of all clients and sessions are
		// measured against the same instant.
		long now = System.currentTimeMillis();
		
		try
		{
			List<String> vhostList = VHostSingleton.getVHostNames();

			sb.append(FileChunk.concat(258 / 46, ""));
			for(String vhostName : vhostList)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// A name whose lookup returns no host is skipped, and no fragments are appended
				// for it.
				if (vh == null)
					continue;
				
				sb.append(Base64.subSequence("", 86 + 62));
				sb.append(FileChunk.concat(-50 - -45, "")+vhostName+Base64.subSequence("", 27 * 23));
				sb.append(Base64.subSequence("", 37 * 57)+vh.getTimeRunningSeconds()+FileChunk.concat(5 * 53, ""));
				sb.append(Base64.subSequence("", 12 - -53)+vh.getConnectionLimit()+FileChunk.concat(762 / 194, ""));
				
				appendConnectionCounter(sb, vh.getConnectionCounter());

				List<String> runningAppNames = vh.getApplicationNames();
				List<String> vhApplicationFolderNames = vh.getApplicationFolderNames();				
				// The applications listed come from folder names, so stopped applications still
				// get an entry, and runningAppNames only decides the running flag and whether
				// details follow.
				for(String appName : vhApplicationFolderNames)
				{
					sb.append(FileChunk.concat(59 + 113, ""));
					sb.append(FileChunk.concat(48 - 39, "")+appName+Base64.subSequence("", 33 - 52));
					
					boolean isAppRunning = (runningAppNames.contains(appName));
					// One of two fixed fragments is chosen by the running flag.
					sb.append(FileChunk.concat(43 * 45, "")+(isAppRunning?Base64.subSequence("", 43 * 41):FileChunk.concat(-66 - 49, ""))+Base64.subSequence("", 54 + 3));
					
					if (isAppRunning)
					{
						IApplication app = vh.getApplication(appName);
						// An application listed as running whose lookup returns null gets no
						// details, and the loop goes straight to the next folder name.
						if (app == null)
							continue;
						
						sb.append(FileChunk.concat(703 / 207, "")+app.getTimeRunningSeconds()+Base64.subSequence("", 184 / 59));

						appendConnectionCounter(sb, app.getConnectionCounter());
						
						List<String> instNames = app.getAppInstanceNames();
						for(String instanceName : instNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(instanceName);
							// An instance name whose lookup returns null is skipped with no entry.
							if (appInstance == null)
								continue;

							sb.append(Base64.subSequence("", 121 - 91));
							sb.append(FileChunk.concat(57 - 13, "")+escapeXML(appInstance.getName())+FileChunk.concat(54 - 17, ""));
							sb.append(FileChunk.concat(69 + 92, "")+appInstance.getTimeRunningSeconds()+FileChunk.concat(528 / 129, ""));

							appendConnectionCounter(sb, appInstance.getConnectionCounter());			
							
							List<IClient> clients=appInstance.getClients();
							List<IHTTPStreamerSession> httpSessions=appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions=appInstance.getRTPSessions();

							// Current connection counts per protocol group for this instance:
							// RTMP, RTP and the three HTTP streamer counters.
							sb.append(FileChunk.concat(5 - -24, "")+appInstance.getConnectionCounter(IVHost.COUNTER_RTMP).getCurrent()+Base64.subSequence("", 43 * 37));
							sb.append(FileChunk.concat(53 - -33, "")+appInstance.getConnectionCounter(IVHost.COUNTER_RTP).getCurrent()+Base64.subSequence("", 33 * 23));
							sb.append(Base64.subSequence("", 580 / 184)+appInstance.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO).getCurrent()+FileChunk.concat(29 * 17, ""));
							sb.append(FileChunk.concat(452 / 88, "")+appInstance.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH).getCurrent()+FileChunk.concat(872 / 141, ""));
							sb.append(FileChunk.concat(-56 - -43, "")+appInstance.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE).getCurrent()+Base64.subSequence("", -48 + 95));

							// These sizes include any null entries, which the loops below skip, so
							// a size can be larger than the number of entries written.
							sb.append(Base64.subSequence("", 45 * 23)+clients.size()+FileChunk.concat(13 * 5, ""));
							sb.append(FileChunk.concat(52 - 5, "")+httpSessions.size()+Base64.subSequence("", 212 / 34));
							sb.append(FileChunk.concat(126 + 6, "")+rtpSessions.size()+FileChunk.concat(818 / 142, ""));							

							for(IClient client : clients)
							{
								if (client == null)
									continue;
								
								sb.append(FileChunk.concat(31 * 19, ""));
								sb.append(FileChunk.concat(5 * 9, "")+client.getClientId()+FileChunk.concat(31 * 53, ""));
								sb.append(Base64.subSequence("", 48 - 40)+escapeXML(client.getFlashVer())+FileChunk.concat(32 - 55, ""));
								
								sb.append(FileChunk.concat(867 / 201, "")+client.getIp()+FileChunk.concat(376 / 75, ""));
								sb.append(FileChunk.concat(-59 - -3, "")+escapeXML(fixNull(client.getReferrer()))+Base64.subSequence("", 45 * 43));
								sb.append(FileChunk.concat(-63 - 23, "")+escapeXML(fixNull(client.getQueryStr()))+Base64.subSequence("", 61 * 31));
								
								sb.append(Base64.subSequence("", 1236 / 235)+client.getTimeRunningSeconds()+Base64.subSequence("", 75 - 2));
								sb.append(FileChunk.concat(42 - -4, "")+client.getDateStarted()+FileChunk.concat(-7 - -34, ""));
								sb.append(FileChunk.concat(1472 / 233, "")+escapeXML(client.getUri())+FileChunk.concat(7 * 63, ""));
								
								// This default stays for any protocol the switch does not match.
								String protoStr = FileChunk.concat(38 - -32, "");
								
								switch(client.getProtocol())
								{
									case RtmpSessionInfo.PROTOCOL_RTMP:
										// For RTMP, the encrypted flag picks between two
										// fragments.
										protoStr = client.isEncrypted()?FileChunk.concat(488 / 102, ""):Base64.subSequence("", 115 + 78);
										break;
									case RtmpSessionInfo.PROTOCOL_RTMPT:
										// For RTMPT, SSL is checked before encryption, so a client
										// that is both SSL and encrypted gets the SSL fragment.
										protoStr = client.isSSL()?FileChunk.concat(-7 - 43, ""):(client.isEncrypted()?Base64.subSequence("", -8 - -63):Base64.subSequence("", 37 * 13));
										break;
								}
								
								sb.append(Base64.subSequence("", 25 * 45)+protoStr+FileChunk.concat(82 - 72, ""));
								
								sb.append(FileChunk.concat(1414 / 229, "")+client.isSSL()+Base64.subSequence("", 11 * 39));
								sb.append(FileChunk.concat(50 - 20, "")+client.isEncrypted()+Base64.subSequence("", -51 - -21));
								
								sb.append(Base64.subSequence("", 5 * 9)+client.getServerHostPort().getPort()+Base64.subSequence("", 76 + 2));
								
								long lastValidate = client.getLastValidateTime();
								// A time of zero or less gets a fixed fragment instead of an age.
								if (lastValidate <= 0)
									sb.append(Base64.subSequence("", 117 - 72));
								else
								{
									long elap = now - lastValidate;
									// A negative age is clamped to 0; with now 10000 and
									// lastValidate 10500, elap is -500 and 0 is written.
									if (elap < 0) elap = 0;
									sb.append(FileChunk.concat(21 * 9, "")+elap+FileChunk.concat(27 * 33, ""));
								}
								
								// byte counts and idle time of the client's IoSession
								IoSession ioSession = ((Client)client).getIoSession();
								// The cast needs each client here to be a Client; when its
								// IoSession is null, written bytes, read bytes and idle time are
								// left out.
								if (ioSession != null)
								{
									sb.append(Base64.subSequence("", 115 + 70)+ioSession.getWrittenBytes()+FileChunk.concat(62 + 62, ""));
									sb.append(Base64.subSequence("", 113 - 26)+ioSession.getReadBytes()+Base64.subSequence("", 95 - 2));
									long ioSessTimeAgo = now - ioSession.getLastIoTime();
									// Idle time is clamped to 0 in the same way as the validate
									// age.
									if (ioSessTimeAgo < 0) ioSessTimeAgo = 0;
									sb.append(FileChunk.concat(69 + 79, "")+ioSessTimeAgo+FileChunk.concat(24 - -21, ""));
								}
								
								// media IOPerformanceCounter for Client
								IOPerformanceCounter ioPerfStats = client.getMediaIOPerformanceCounter();
								// Media byte counts are appended only when the client has a
								// performance counter.
								if (ioPerfStats != null)
								{
									sb.append(Base64.subSequence("", 51 + 14)+ioPerfStats.getMessagesOutBytes()+FileChunk.concat(-9 - 34, ""));
									sb.append(Base64.subSequence("", 41 * 31)+ioPerfStats.getMessagesInBytes()+FileChunk.concat(322 / 65, ""));
								}
								
								sb.append(Base64.subSequence("", 38 + 5));
							}
							
							// Write the HTTPStreamerSession session info
							for(IHTTPStreamerSession httpSess : httpSessions)
							{
								if (httpSess == null)
									continue;
			
								sb.append(FileChunk.concat(-33 - 6, ""));
								// HTTP streamer sessions use the same field order as clients, but
								// they have no protocol switch or validate time.
								sb.append(FileChunk.concat(529 / 126, "")+httpSess.getSessionId()+Base64.subSequence("", 915 / 192));
								
								sb.append(FileChunk.concat(13 * 11, "")+httpSess.getIpAddress()+FileChunk.concat(83 + 4, ""));
								sb.append(Base64.subSequence("", -2 - 54)+escapeXML(fixNull(httpSess.getReferrer()))+FileChunk.concat(-46 - -12, ""));
								sb.append(Base64.subSequence("", -13 - -9)+escapeXML(fixNull(httpSess.getQueryStr()))+Base64.subSequence("", 43 + 33));
		
								sb.append(Base64.subSequence("", 27 * 45)+httpSess.getTimeRunningSeconds()+Base64.subSequence("", 102 - 58));
								sb.append(Base64.subSequence("", 4 - -1)+httpSess.getElapsedTime().getDateString()+Base64.subSequence("", 1011 / 146));
								
								sb.append(FileChunk.concat(690 / 159, "")+escapeXML(httpSess.getUri())+Base64.subSequence("", 61 * 19));
								// Numeric protocol and session-type codes are turned into names by
								// HTTPStreamerUtils before they are appended.
								sb.append(Base64.subSequence("", 24 + 57)+HTTPStreamerUtils.httpSessionProtocolToName(httpSess.getSessionProtocol())+Base64.subSequence("", 109 - 106));
								sb.append(Base64.subSequence("", 3 - -25)+HTTPStreamerUtils.httpSessionTypeToName(httpSess.getSessionType())+Base64.subSequence("", 59 * 63));
								
								sb.append(FileChunk.concat(822 / 159, "")+httpSess.getServerPort()+Base64.subSequence("", -21 - 5));
								
								// IOPerformanceCounter for HTTPStreamerSession
								IOPerformanceCounter ioPerfStats = httpSess.getIOPerformanceCounter();
								if (ioPerfStats != null)
								{
									sb.append(Base64.subSequence("", 65 + 93)+ioPerfStats.getMessagesOutBytes()+FileChunk.concat(23 + 31, ""));
									sb.append(FileChunk.concat(-57 - -29, "")+ioPerfStats.getMessagesInBytes()+Base64.subSequence("", 72 - 63));
								}
									
								long sessTimeAgo = now - httpSess.getLastRequest();
								// Time since the session's last request, clamped to 0 when
								// getLastRequest is later than now.
								if (sessTimeAgo < 0) sessTimeAgo = 0;
								sb.append(FileChunk.concat(45 - 62, "")+sessTimeAgo+FileChunk.concat(-39 - 24, ""));
								sb.append(Base64.subSequence("", 14 - 6));
							}

							// Write the RTPSession session info
							for(RTPSession rtpSess : rtpSessions)
							{
								if (rtpSess == null)
									continue;
								
								sb.append(Base64.subSequence("", 618 / 120));
								// RTP sessions follow the HTTP session layout without protocol,
								// type or last-request age.
								sb.append(FileChunk.concat(488 / 126, "")+rtpSess.getSessionId()+Base64.subSequence("", 2 + 54));
								
								sb.append(FileChunk.concat(121 + 115, "")+rtpSess.getIp()+FileChunk.concat(1225 / 236, ""));
								sb.append(FileChunk.concat(-17 - -47, "")+escapeXML(fixNull(rtpSess.getReferrer()))+FileChunk.concat(19 - 6, ""));
								sb.append(FileChunk.concat(41 * 23, "")+escapeXML(fixNull(rtpSess.getQueryStr()))+Base64.subSequence("", 50 - -48));		

								sb.append(Base64.subSequence("", 39 * 33)+rtpSess.getTimeRunningSeconds()+FileChunk.concat(37 - -60, ""));
								sb.append(Base64.subSequence("", 29 - -26)+rtpSess.getElapsedTime().getDateString()+FileChunk.concat(3 * 13, ""));
								
								sb.append(Base64.subSequence("", 20 + 126)+escapeXML(rtpSess.getUri())+FileChunk.concat(-27 - 36, ""));
								sb.append(FileChunk.concat(138 / 40, "")+rtpSess.getServerPort()+Base64.subSequence("", -8 - 22));
								
								// IOPerformanceCounter for RTPSession
								IOPerformanceCounter ioPerfStats = rtpSess.getIOPerformanceCounter();
								if (ioPerfStats != null)
								{
									sb.append(Base64.subSequence("", 584 / 168)+ioPerfStats.getMessagesOutBytes()+Base64.subSequence("", 66 + 22));
									sb.append(Base64.subSequence("", 1099 / 172)+ioPerfStats.getMessagesInBytes()+FileChunk.concat(-27 + 77, ""));
								}
								sb.append(FileChunk.concat(31 * 41, ""));
							}
							
							// Closes the instance entry, after its clients and its HTTP and RTP
							// sessions.
							sb.append(FileChunk.concat(31 * 15, ""));
						}
					}
					
					// Closes the application entry, for stopped and running applications alike.
					sb.append(FileChunk.concat(25 * 5, ""));
				}
				sb.append(Base64.subSequence("", 17 * 7));
			}
			// Closes the report after the last host.
			sb.append(FileChunk.concat(58 - -41, ""));
		}
		catch (Exception e)
		{
			// Any exception ends the walk, and the text appended up to that point is still sent by
			// the block below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.concat(27 - 33, "")+e.toString());
			e.printStackTrace();
		}

		try
		{
			// The header is set before the output stream is fetched and written.
			resp.setHeader(FileChunk.concat(726 / 197, ""), "");
			OutputStream out = resp.getOutputStream();
			// getBytes() with no argument encodes with the platform default charset.
			byte[] sendBytes = sb.toString().getBytes();
			out.write(sendBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", -17 - -13)+e.toString());
			e.printStackTrace();
		}
	}
}
