/*
 * Turns cumulative byte counts and durations, which earlier logging steps place in
 * WMSLoggerFactory's global log values, into increases since the previous entry for the same
 * client or the same stream. onLog first clears a few global values, then picks one of two
 * branches by category. Each branch reads the running totals, looks up a ClientLogInfo or
 * StreamLogInfo by a string key, and stores the computed increments back as global values for the
 * log output to pick up. The two maps keep the last totals between calls, and onLog is
 * synchronized so concurrent loggers update them one at a time. A matching event drops the entry,
 * so the next entry under that key starts again from zero increments.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Log notifier that computes, per client and per stream, the increase in byte counts
 * and duration since the previous log entry.
 */
public class LogNotifyCalculateIncremental implements ILogNotify
{
	
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Holds the last cumulative totals seen for one client. Each setter stores the new total and
	 * returns its increase over the old one, clamped at zero, so a total that drops, for example
	 * after a counter restarts, gives 0 rather than a negative value.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		/**
		 * With 1000 stored and 1500 passed, returns 500 and stores 1500. Passing 200 next returns
		 * 0 and stores 200, so later increases count from 200.
		 */
		public long setCSBytes(long csBytes)
		{
			long csBytesInc = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if (csBytesInc < 0)
				csBytesInc = 0;
			return csBytesInc;
		}

		public long setSCBytes(long scBytes)
		{
			long scBytesInc = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if (scBytesInc < 0)
				scBytesInc = 0;
			return scBytesInc;
		}

		public double setDuration(double duration)
		{
			double durationInc = duration - this.duration;
			this.duration = duration;
			if (durationInc < 0)
				durationInc = 0;
			// Rounds to three decimal places: an increase of 1.23456 becomes 1.235.
			durationInc = Math.round(durationInc * 1000.0) / 1000.0;
			return durationInc;
		}
	}

	/**
	 * Same bookkeeping as ClientLogInfo, kept per stream key instead of per client.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0;
		
		public StreamLogInfo(long streamCSBytes,long streamSCBytes,double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long streamCSBytes)
		{
			long streamCSBytesInc = streamCSBytes - this.streamCSBytes;
			this.streamCSBytes = streamCSBytes;
			if (streamCSBytesInc < 0)
				streamCSBytesInc = 0;
			
			return streamCSBytesInc;
		}

		public long setStreamSCBytes(long streamSCBytes)
		{
			long streamSCBytesInc = streamSCBytes - this.streamSCBytes;
			this.streamSCBytes = streamSCBytes;
			if (streamSCBytesInc < 0)
				streamSCBytesInc = 0;

			return streamSCBytesInc;
		}

		public double setDuration(double duration)
		{
			double durationInc = duration - this.duration;
			this.duration = duration;
			if (durationInc < 0)
				durationInc = 0;
			durationInc = Math.round(durationInc * 1000.0) / 1000.0;
			return durationInc;
		}
	}
	
	/**
	 * Keyed by the strings built in onLog. Entries live until their removal event arrives, and
	 * both maps are only touched inside the synchronized onLog.
	 */
	Map<String,ClientLogInfo> clientInfos = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamInfos = new HashMap<String,StreamLogInfo>();

	@Override
	public synchronized void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String extra)
	{
		// Any exception in either branch, for instance a totals value that is absent and fails to
		// unbox, is caught below and discarded. The calling logger then still writes its entry,
		// just without fresh increments.
		try
		{	
			/*
			 * JUST A LITTLE CLEAN UP
			 */
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 955 / 230));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -63 - 19));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 63 + 91));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 1000 / 206));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(320 / 51, ""));

			/*
			 *	CLIENT LOGS HANDLER
			 */
			if (category.equals(FileChunk.concat(504 / 77, "")))
			{
				String prefix = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 113 + 61));
				String clientid = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(-36 - -1, ""))).toString();
				// The client key joins the prefix and the client id, so the same id under a
				// different prefix keeps its own totals.
				String key = prefix + "" + clientid;
			
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;


				// These casts unbox the cumulative totals, so the totals must be present as Long
				// and Double values.
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(353 / 72, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(2 + 39, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 31 + 78));

				ClientLogInfo clientLogInfo = clientInfos.get(key);

				if (clientLogInfo == null)
				{
					// this is the first log entry for this client
					clientLogInfo = new ClientLogInfo(csBytes, scBytes, duration);
					// A client's first entry only records a baseline, and the increments stay 0
					// for this entry.
					clientInfos.put(key, clientLogInfo);
				}
				else
				{
					// Each setter returns the increase and replaces the stored total, so the next
					// entry measures from these values.
					csBytesInc = clientLogInfo.setCSBytes(csBytes);
					scBytesInc = clientLogInfo.setSCBytes(scBytes);
					durationInc = clientLogInfo.setDuration(duration);
				}
				
				// store calculations so it can be reported in the logs.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(187 / 61, ""), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 41 * 55), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 54 - 37), new Double(durationInc));

				// forget this client's history on the matching event
				if (event.equals(FileChunk.concat(122 + 111, "")))
				{
					// After removal, a later entry with the same key is treated as a first entry
					// again.
					clientInfos.remove(key);
				}
			}
			else if (category.equals(FileChunk.concat(49 * 45, "")))
			{
				// A missing prefix, client id or stream falls back to a fixed default, so the key
				// can still be built when a stream entry has no client or stream attached.
				String prefix = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(118 - 33, ""));
				if (prefix == null)
					prefix = FileChunk.concat(112 + 70, "");
				String clientid = Base64.subSequence("", 407 / 74);
				if (WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 17 - 53)) != null)
					clientid = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(21 * 49, ""))).toString();
				String src = Base64.subSequence("", 666 / 106);
				if (stream != null)
					src = stream.getSrc()+"";
				// The stream key adds the stream's source to the prefix and client id, so one
				// client's several streams are tracked apart.
				String key = prefix + "" + clientid + "" + src;
				
				long streamCSBytesInc = 0;
				long streamSCBytesInc = 0;
				double durationInc = 0;
				
				long streamCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 110 - 102));
				long streamSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 127 + 57));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(28 - -27, ""));

				StreamLogInfo streamLogInfo = streamInfos.get(key);

				if (streamLogInfo == null)
				{
					// this is the first log entry for this stream
					streamLogInfo = new StreamLogInfo(streamCSBytes, streamSCBytes, duration);
					streamInfos.put(key, streamLogInfo);
				}
				else
				{
					// Same update as in the client branch, applied to the stream's totals.
					streamCSBytesInc = streamLogInfo.setStreamCSBytes(streamCSBytes);
					streamSCBytesInc = streamLogInfo.setStreamSCBytes(streamSCBytes);
					durationInc = streamLogInfo.setDuration(duration);
				}
				
				// store calculations so it can be reported in the logs.
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 35 * 17), new Long(streamCSBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(10 + 16, ""), new Long(streamSCBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-54 - 20, ""), new Double(durationInc));

				// forget this stream's history on the matching event
				if (event.equals(FileChunk.concat(21 - -39, "")))
				{
					streamInfos.remove(key);
				}
			}
		}
		catch(Exception e)
		{}
	}

}
