/*
 * Serves a report of counters for the whole server tree after HTTP authentication. It walks
 * virtual hosts, their applications, their instances and each instance's streams, appending text
 * to one buffer, and writes that buffer as the response. In full mode every level gets its own
 * connection and I/O counters, nested between opening and closing fragments. In stream-name-only
 * mode only one flat record per stream is written, carrying its host, application and instance
 * names. An error while building is logged, and the partial buffer is still written.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends current, total, accepted and rejected counts, each between fixed fragments.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(FileChunk.concat(7 * 53, "")+cc.getCurrent()+FileChunk.concat(31 - 17, ""));
		sb.append(FileChunk.concat(53 - 35, "")+cc.getTotal()+Base64.subSequence("", 44 - 16));

		sb.append(FileChunk.concat(446 / 68, "")+cc.getTotalAccepted()+Base64.subSequence("", -14 - 2));
		sb.append(FileChunk.concat(-13 - -55, "")+cc.getTotalRejected()+Base64.subSequence("", 96 - 43));
	}
	
	/**
	 * Appends the inbound and outbound byte rates.
	 */
	private final void appendIoPerformanceCounter(StringBuffer sb, IOPerformanceCounter ioPerformanceCounter)
	{
		sb.append(FileChunk.concat(281 / 54, "")+ioPerformanceCounter.getMessagesInBytesRate()+Base64.subSequence("", 85 - 4));
		sb.append(Base64.subSequence("", 35 * 55)+ioPerformanceCounter.getMessagesOutBytesRate()+FileChunk.concat(-49 - -55, ""));
	}

	/**
	 * Treats a missing count as 0, adds it to the counter and returns it, so a caller can print
	 * each count and build a total in one step. Example: counts 3, null and 2 print as 3, 0 and 2
	 * and total 5.
	 */
	private final int addToCounter(Integer v, MyCounter counter)
	{
		int streamCount = ((v == null) ? 0 : v.intValue());
		counter.count += streamCount;
		return streamCount;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();

		// Split the query string into it's separate parameters
		Map<String, String> paramsMap = HTTPUtils.splitQueryStr(req.getQueryString());
		// The configured mode defaults to false. The presence of the query key, with any value,
		// forces name-only mode, but its absence cannot turn off a configured true.
		boolean streamNameOnly = this.properties.getPropertyBoolean(Base64.subSequence("", 23 * 19), false);
		if(paramsMap.containsKey(Base64.subSequence("", 754 / 192)))
			streamNameOnly = true;
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			// The opening fragment here and the closing one at the end are written in both modes.
			sb.append(Base64.subSequence("", 26 + 55));
			
			IServer server = Server.getInstance();
			
			if (!streamNameOnly)
			{
				appendConnectionCounter(sb, server.getConnectionCounter());
				appendIoPerformanceCounter(sb, server.getIoPerformanceCounter());
			}

			Iterator<String> vhostsIterator = vhostNames.iterator();
	
			while(vhostsIterator.hasNext())
			{
				String vhostName = vhostsIterator.next();
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// A host that is gone by the time it is looked up is skipped.
				if (vh == null)
					continue;
	
				if (!streamNameOnly)
				{
					sb.append(FileChunk.concat(-4 - 43, ""));
					// Names are URL-encoded with a charset named by a fragment, so special
					// characters cannot break the output; an unknown charset would throw into the
					// outer catch.
					sb.append(FileChunk.concat(-34 - -59, "")+URLEncoder.encode(vhostName,FileChunk.concat(329 / 63, ""))+FileChunk.concat(55 - 45, ""));
					
					sb.append(Base64.subSequence("", 16 - -1)+vh.getTimeRunningSeconds() + Base64.subSequence("", 82 + 99));
	
					sb.append(Base64.subSequence("", 52 + 61) + vh.getConnectionLimit()+Base64.subSequence("", 416 / 80));
					appendConnectionCounter(sb, vh.getConnectionCounter());	
					appendIoPerformanceCounter(sb, vh.getIoPerformanceCounter());
				}

				List<String> appNames = vh.getApplicationNames();
				
				Iterator<String> appsIterator = appNames.iterator();
				while(appsIterator.hasNext())
				{
					String appName = appsIterator.next();
					
					IApplication app = vh.getApplication(appName);
					if (app == null)
						continue;
					
					if (!streamNameOnly)
					{
						sb.append(FileChunk.concat(203 / 43, ""));
						sb.append(FileChunk.concat(-41 - 40, "")+URLEncoder.encode(appName,Base64.subSequence("", 39 * 21))+FileChunk.concat(25 * 63, ""));
						sb.append(Base64.subSequence("", 97 + 84));

						sb.append(Base64.subSequence("", 53 * 55)+app.getTimeRunningSeconds() + FileChunk.concat(51 + 106, ""));
						
						appendConnectionCounter(sb, app.getConnectionCounter());
						appendIoPerformanceCounter(sb, app.getIoPerformanceCounter());
					}

					
					// Instances missing at lookup time are skipped, like hosts and applications.
					for(String appInstanceName : app.getAppInstanceNames())
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						
						if (!streamNameOnly)
						{
							sb.append(FileChunk.concat(1107 / 251, ""));
							sb.append(FileChunk.concat(-57 - -61, "")+URLEncoder.encode(appInstance.getName(),FileChunk.concat(2 - 43, ""))+FileChunk.concat(1002 / 164, ""));

							sb.append(FileChunk.concat(624 / 121, "")+appInstance.getTimeRunningSeconds() + FileChunk.concat(40 - -32, ""));

							appendConnectionCounter(sb, appInstance.getConnectionCounter());
							appendIoPerformanceCounter(sb, appInstance.getIOPerformanceCounter());
						}

						Map<String, Integer> playCountsMap = appInstance.getPlayStreamCountsByName();
						// Arguments 0, 1 and 2 give three separate session-count maps that are
						// reported as separate columns.
						Map<String, Integer> httpPlayCountsMap = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> httpsPlayCountsMap = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpdslPlayCountsMap = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpPlayCountsMap = appInstance.getRTPSessionCountsByName();
						
						// every stream that is published or played in any way
						List<String> publishList = appInstance.getStreams().getPublishStreamNames();
						// The set unions published names with every map's keys, so each stream
						// appears once even when it shows up in several maps; iteration order is
						// not defined.
						Set<String> nameSet = new HashSet<String>();
						nameSet.addAll(publishList);
						nameSet.addAll(playCountsMap.keySet());
						nameSet.addAll(httpPlayCountsMap.keySet());
						nameSet.addAll(httpsPlayCountsMap.keySet());
						nameSet.addAll(httpdslPlayCountsMap.keySet());
						nameSet.addAll(rtpPlayCountsMap.keySet());

						Iterator<String> streamNameIterator = nameSet.iterator();
						while(streamNameIterator.hasNext())
						{
							String streamName  = streamNameIterator.next();

							// A fresh counter per stream, so the total covers only that stream.
							MyCounter streamCounter = new MyCounter();
							if (streamNameOnly)
							{
								// Counts are read into locals first because the print order (play,
								// the map for 1, the map for 2, the map for 0, RTP) differs from
								// the read order. The total does not depend on order.
								int playCount = addToCounter(playCountsMap.get(streamName), streamCounter);
								int httpsPlayCount = addToCounter(httpsPlayCountsMap.get(streamName), streamCounter);
								int httpPlayCount = addToCounter(httpPlayCountsMap.get(streamName), streamCounter);
								int httpdslPlayCount = addToCounter(httpdslPlayCountsMap.get(streamName), streamCounter);
								int rtpPlayCount = addToCounter(rtpPlayCountsMap.get(streamName), streamCounter);
								
								sb.append(Base64.subSequence("", 37 * 29));
								sb.append(Base64.subSequence("", 93 + 119) + URLEncoder.encode(vhostName,FileChunk.concat(-56 - -11, ""))+Base64.subSequence("", 812 / 204));
								sb.append(FileChunk.concat(-15 - 50, "") + URLEncoder.encode(appName,FileChunk.concat(104 / 33, ""))+Base64.subSequence("", -31 - 6));
								sb.append(Base64.subSequence("", 17 * 3) + URLEncoder.encode(appInstanceName,Base64.subSequence("", 43 * 49))+Base64.subSequence("", 57 * 41));
								sb.append(FileChunk.concat(51 - 23, "") + URLEncoder.encode(streamName, Base64.subSequence("", 49 * 23))+Base64.subSequence("", 744 / 146));
								
								sb.append(FileChunk.concat(114 + 88, "") + playCount + FileChunk.concat(25 * 31, ""));
								sb.append(FileChunk.concat(-18 - 63, "") + httpsPlayCount + Base64.subSequence("", 887 / 127));
								sb.append(FileChunk.concat(9 * 9, "") + httpdslPlayCount + Base64.subSequence("", 114 + 10));
								sb.append(FileChunk.concat(756 / 162, "") + httpPlayCount + FileChunk.concat(19 + 72, ""));
								sb.append(FileChunk.concat(13 * 21, "") + rtpPlayCount + FileChunk.concat(33 + 77, ""));
								// The total is the sum of the five counts above, e.g. 2+0+1+4+0=7.
								sb.append(FileChunk.concat(61 * 55, "") + streamCounter.count+FileChunk.concat(64 - 59, ""));
								sb.append(FileChunk.concat(276 / 75, ""));
							}
							else
							{
								sb.append(Base64.subSequence("", -65 - 53));
								sb.append(Base64.subSequence("", 6 - -24) + URLEncoder.encode(streamName,Base64.subSequence("", -59 - -19))+Base64.subSequence("", -34 - 25));
	
								// Here addToCounter runs inline in append order. The total can
								// only be printed after all five appends have added into it.
								sb.append(FileChunk.concat(-2 - -11, "") + addToCounter(playCountsMap.get(streamName), streamCounter) + FileChunk.concat(1296 / 187, ""));
								sb.append(Base64.subSequence("", 5 - -38) + addToCounter(httpsPlayCountsMap.get(streamName), streamCounter) + Base64.subSequence("", 214 / 58));
								sb.append(Base64.subSequence("", 126 + 6) + addToCounter(httpdslPlayCountsMap.get(streamName), streamCounter) + Base64.subSequence("", 9 - 35));
								sb.append(FileChunk.concat(1145 / 222, "") + addToCounter(httpPlayCountsMap.get(streamName), streamCounter) + FileChunk.concat(-8 + 50, ""));
								sb.append(FileChunk.concat(51 * 63, "") + addToCounter(rtpPlayCountsMap.get(streamName), streamCounter) + FileChunk.concat(1302 / 233, ""));
								sb.append(FileChunk.concat(602 / 104, "") + streamCounter.count+Base64.subSequence("", 21 * 11));
								sb.append(FileChunk.concat(880 / 139, ""));
							}
						}

						// Closes the instance block opened at the start of its loop body; like the
						// application and host closings below, it appears only in full mode,
						// matching where the openings were written.
						if (!streamNameOnly)
							sb.append(Base64.subSequence("", 41 * 15));
					}				
					
					if (!streamNameOnly)
						sb.append(Base64.subSequence("", 796 / 114));
				}			
				if (!streamNameOnly)
					sb.append(FileChunk.concat(237 / 73, ""));
			}
			
			sb.append(FileChunk.concat(-8 - -35, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", 93 + 44)+e.toString());
			e.printStackTrace();
		}

		try
		{
			// The header is set before the body is written.
			resp.setHeader(FileChunk.concat(75 + 117, ""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", -76 + 123)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mutable int holder, so addToCounter can add to a total that the caller keeps reading.
	 */
	class MyCounter
	{
		int count = 0;
	}
}
