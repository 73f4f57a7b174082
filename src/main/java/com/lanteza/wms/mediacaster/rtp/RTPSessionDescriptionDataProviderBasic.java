/*
 * Supplies session description (SDP) text for a media caster. It resolves the stream name to a
 * source string and takes one of four paths: build a description from a URI's host, port and
 * query; obtain it through an RTSP worker that is polled until it reports data or a timeout
 * passes; download it with HTTPUtils; or read a file under the application's stream storage path.
 * The HTTP and file paths record a CRC32 checksum, or a modification time and length, which doIdle
 * later compares to detect changes and force the caster to reset. One lock guards all state shared
 * with doIdle, the background HTTP check, sessionStart and sessionStop.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider {

	/**
	 * 25 * 1024 = 25600 bytes, passed as the size limit to the HTTP download; the file path
	 * applies its own 2 MiB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25L * 1024L; 

	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards rtspWorker and every HTTP and file tracking field, including the flags the background
	 * SDPHTTPCheck writes from a pool thread.
	 */
	private Object lock = new Object();
	
	/**
	 * Both timeouts are in milliseconds; the two check intervals default to 0, and doIdle runs a
	 * check only when its interval is greater than 0.
	 */
	private int rtspTimeout = 8000;
	private int connectTimeout = 8000;
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	/**
	 * -1 means no download has been recorded; sessionStop restores this value.
	 */
	private long lastHttpCheckTime = -1L;
	private String httpSdpUrl = null;
	private Checksum httpChecksum = null;
	/**
	 * Set in doIdle before the check is submitted and cleared at the end of SDPHTTPCheck.run, so
	 * at most one check from doIdle is pending at a time.
	 */
	private boolean httpCheckRunning = false;
	/**
	 * Written by the background check and read by doIdle, which then drops the URL and resets the
	 * caster.
	 */
	private boolean httpContentChanged = false;
	
	private String filePath = null;
	private long lastFileCheckTime = -1L;
	/**
	 * Snapshot taken when the file was read; doIdle compares the current values against it.
	 */
	private long fileLastModified = -1L;
	private long fileLength = -1L;

	private MediaCaster mediaCaster = null;
	
	/**
	 * Downloads the URL again on a pool thread and compares its CRC32 with the checksum captured
	 * by the original download.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		public void run() 
		{
			boolean sdpChaged = false;
			try
			{
				byte[] contentBuf = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.concat(39 - -40, ""), null, null);
				if (contentBuf != null)
				{
					Checksum tempChecksum = new CRC32();
					tempChecksum.update(contentBuf, 0, contentBuf.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.concat(64 + 87, "") + url+FileChunk.concat(6 - -44, "")+tempChecksum.getValue()+""+checksum.getValue());
					// Any difference in the 32-bit CRC value counts as a change.
					if (tempChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.concat(45 - -48, "")+url+FileChunk.concat(33 * 49, "")+tempChecksum.getValue()+""+checksum.getValue());
						sdpChaged = true;						
					}
				}
				else
				{
					// A download that returns no content is also treated as a change, so the
					// caster resets.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 97 - 43)+url + FileChunk.concat(25 - -45, ""));
					sdpChaged = true;
				}										
			}
			catch(Exception e)
			{
				
			}
			// The flags are updated under the lock so doIdle sees them consistently.
			// httpCheckRunning is cleared even when the download threw, so the next interval can
			// schedule another check.
			synchronized(lock)
			{
				if (sdpChaged)
					httpContentChanged = true;
				httpCheckRunning = false;
			}
		}
	}
	
	/**
	 * Must run before the provider is used. It loads timeouts and intervals from the caster's
	 * properties, and each second read of an interval receives the first read's result as its
	 * default.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		this.rtspTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.concat(39 * 11, ""), rtspTimeout);
		this.connectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.concat(15 * 31, ""), connectTimeout);
		this.fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.concat(30 - -35, ""), fileCheckInterval);
		this.fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.concat(73 + 63, ""), fileCheckInterval);
		this.httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.subSequence("", 665 / 139), httpCheckInterval);
		this.httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.concat(565 / 133, ""), httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence("", 3 - -5)+rtspTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.concat(104 - 26, "")+connectTimeout);
	}

	/**
	 * Chooses a branch by which marker the resolved source contains and always returns a data
	 * object, whose description may be null if every step failed. The flags record which branch
	 * ran.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int recycleMode, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediacaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		
		String sdp = null;
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;
		
		byte[] sdpData = null;
				
		// When no source resolves, sdp stays null and still goes through the filter.
		String sdpSrc = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediacaster);
		if (sdpSrc != null)
		{
			// Single-port branch: the description is assembled locally from the URI instead of
			// being fetched.
			if (sdpSrc.indexOf(FileChunk.concat(-34 - -14, "")) >= 0)
			{
				isSinglePort = true;
				
				// recycleMode 0 enables the info and warn logs; any other value suppresses them on
				// repeated attempts.
				if (recycleMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 55 - -29)+appInstance.getContextStr()+Base64.subSequence("", 646 / 193)+sdpSrc);
				
				String strURI = sdpSrc;

				String host = null;
				String userinfo = null;
				int portSrc = -1;
				try
				{
					// A parse failure leaves host null, which leads to the warning branch below.
					// The query string supplies optional attributes.
					URI uri = new URI(strURI);
					if (uri != null)
					{
						host = uri.getHost();
						portSrc = uri.getPort();
						userinfo = uri.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence("", 968 / 167)+e.toString());
				}
				
				if (host != null)
				{
					String v = "";
					// The time-seeded random integer is written twice into the same text line.
					int o = new Random(System.currentTimeMillis()).nextInt();
					v += FileChunk.concat(834 / 211, "");
					v += FileChunk.concat(63 * 11, "")+o+" "+o+FileChunk.concat(33 * 17, "");
					v += Base64.subSequence("", 39 - 18);
					v += Base64.subSequence("", 311 / 69);
					v += FileChunk.concat(113 + 7, "");
					v += Base64.subSequence("", 54 - 31)+host+"\n";
					// portSrc is -1 when the URI carries no port, and it is written as is.
					v += FileChunk.concat(-9 - 45, "")+portSrc+Base64.subSequence("", 543 / 150);
					v += FileChunk.concat(-51 - -53, "");
					v += Base64.subSequence("", 11 * 45);
					
					sdp = v;
					
					String tool = null;
					String title = null;
					String channels = null;
					String codec = null;
					int width = -1;
					int height = -1;
					
					
					if (userinfo != null)
					{
						// Each trimmed, non-empty piece is matched case-insensitively against six
						// keys, and unmatched keys are ignored.
						String pairs[] = userinfo.split(Base64.subSequence("", -9 - -36));
						for(int i=0; i<pairs.length; i++)
						{
							String s = pairs[i].trim();
							if (s.length() > 0)
							{
								String key = s;
								String value = null;
								int ePos = s.indexOf("");
								if (ePos >= 0)
								{
									key = s.substring(0, ePos).trim();
									value = s.substring(ePos+1).trim();
								}
								
								if (key.equalsIgnoreCase(FileChunk.concat(42 - 34, "")))
									tool = value;
								else if (key.equalsIgnoreCase(Base64.subSequence("", 25 * 45)))
									channels = value;
								else if (key.equalsIgnoreCase(FileChunk.concat(37 * 21, "")))
									codec = value;
								else if (key.equalsIgnoreCase(Base64.subSequence("", 432 / 133)))
									title = value;
								else if (key.equalsIgnoreCase(Base64.subSequence("", -15 - -46)))
								{
									try
									{
										// A value that is not a number leaves width at -1, so no
										// width line is appended.
										width = Integer.parseInt(value);
									}
									catch(Exception e) {}
								}
								else if (key.equalsIgnoreCase(FileChunk.concat(59 * 33, "")))
								{
									try
									{
										height = Integer.parseInt(value);
									}
									catch(Exception e) {}
								}
							}
						}
					}
					
					// Optional lines are appended only for attributes that were found; width and
					// height need positive values.
					if (tool != null)
						sdp += Base64.subSequence("", 657 / 108)+tool+"\n";
					if (channels != null)
						sdp += Base64.subSequence("", 15 * 13)+channels+"\n";
					if (codec != null)
						sdp += FileChunk.concat(89 + 108, "")+codec+"\n";
					if (title != null)
						sdp += FileChunk.concat(893 / 154, "")+title+"\n";
					if (width > 0)
						sdp += FileChunk.concat(109 + 38, "")+width+"\n";
					if (height > 0)
						sdp += FileChunk.concat(123 - 9, "")+height+"\n";
					
				}
				else
				{
					if (recycleMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.concat(63 - 44, "")+sdpSrc);
				}
			}
			else if (sdpSrc.indexOf(Base64.subSequence("", 29 + 64)) >= 0)
			{
				// Ports-negotiated branch: an RTSP worker obtains the description asynchronously.
				isPortsNegotiated = true;
								
				boolean isConnected = false;
				String url = sdpSrc;
				
				// Any previous worker is closed and replaced under the lock, so sessionStart and
				// doIdle never use a closed worker.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					isConnected = rtspWorker.doConnect(url, connectTimeout);
				}
				if (isConnected)
				{
					// Polls every 250 ms until data arrives or rtspTimeout elapses. With the
					// default 8000 ms this is about 32 polls. The lock is held only around each
					// getSDPData call.
					long tStart = System.currentTimeMillis();
					while(true)
					{
						String sdpRet = null;
						synchronized(lock)
						{
							sdpRet = rtspWorker.getSDPData();
						}
						if (sdpRet != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 51 * 53)+appInstance.getContextStr()+FileChunk.concat(41 * 31, ""));
							sdp = sdpRet;
							break;
						}
						
						long tNow = System.currentTimeMillis();
						if (tNow-tStart > rtspTimeout)
						{
							// On timeout sdp stays null, but the connected worker is kept.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.concat(112 + 46, ""));
							break;
						}
						
						try
						{
							Thread.currentThread().sleep(250L);
						}
						catch(Exception e)
						{
							// An interrupted sleep ends polling with whatever sdp already holds.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence("", 42 - 63)+e.toString());
							break;
						}
					}
				}
				else
				{
					// The failed worker is closed and dropped so that doIdle and sessionStart skip
					// it.
					if (recycleMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.concat(61 * 49, "")+sdpSrc);

					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (sdpSrc.indexOf(FileChunk.concat(1395 / 201, "")) >= 0)
			{
				String url = sdpSrc;
				
				if (recycleMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.concat(53 * 25, "")+appInstance.getContextStr()+Base64.subSequence("", 29 - 26)+sdpSrc);
								
				// The download is capped at MAXSDPFILESIZE bytes.
				byte[] contentBuf = HTTPUtils.HTTPRequestToByteArray(url, Base64.subSequence("", 32 + 76), null, null, null, MAXSDPFILESIZE);
				synchronized(lock)
				{
					// The URL is cleared first, so a failed download also stops monitoring a
					// previously tracked URL. On success, the checksum and time become the
					// baseline for doIdle.
					httpSdpUrl = null;
					if (contentBuf != null)
					{
						httpSdpUrl = sdpSrc;
						httpChecksum = new CRC32();
						httpChecksum.update(contentBuf, 0, contentBuf.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (contentBuf != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence("", 1171 / 229)+contentBuf.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence("", 61 * 35));
				
				sdpData = contentBuf;
			}
			else
			{
				// File branch: the source is taken as relative to the stream storage path.
				String sdpPath = appInstance.getStreamStoragePath()+""+sdpSrc;
				
				if (recycleMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.concat(80 - 15, "")+appInstance.getContextStr()+Base64.subSequence("", 3 + 12)+sdpPath.replace("", ""));
				
				File file = new File(sdpPath);
				// Canonical containment check: a path that resolves outside the storage folder is
				// treated like a missing file.
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					// The limit is 2 * 1024 * 1024 = 2097152 bytes. A larger file gives no data
					// and only logs a warning.
					int fileSize = (int)file.length();
					if (fileSize <= 2*1024*1024)
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							
							int cnt;
							int bufSize = 4096;
							byte []buff = new byte[bufSize];
							
							bis = new BufferedInputStream(new FileInputStream(file));
							// Copies in 4096-byte chunks until read reports no more bytes.
							while(true)
							{
								cnt = bis.read(buff, 0, bufSize);
								if (cnt <= 0)
									break;
								
								dos.write(buff, 0, cnt);
							}

							sdpData = bos.toByteArray();
							
							// Tracking is recorded only after a complete read, so doIdle monitors
							// only files that loaded.
							synchronized(lock)
							{
								this.filePath = sdpPath;
								this.fileLastModified = file.lastModified();
								this.fileLength = file.length();
								this.lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.concat(19 * 63, "")+sdpPath+Base64.subSequence("", 10 - -30)+e.toString());
						}
						// The stream is closed in a separate step, so it is also closed after a
						// failed read.
						try
						{
							if (bis != null)
								bis.close();
							bis = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence("", 86 + 75)+sdpPath+FileChunk.concat(13 * 47, "")+e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence("", 55 * 51)+sdpPath+FileChunk.concat(109 + 82, "")+fileSize);
					}
				}
				else
				{
					if (recycleMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence("", -32 - 43)+sdpPath.replace("", ""));
				}			
			}
		}
		
		if (sdpData != null)
		{
			try
			{
				// The bytes are decoded with the platform default charset.
				sdp = new String(sdpData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence("", -65 - -38)+sdpSrc+Base64.subSequence("", 13 - -58)+e.toString());
			}
		}
		
		// Subclasses can override this hook to rewrite the text; the base version returns it
		// unchanged.
		sdp = this.filterSessionDescriptionData(sdp);
		
		sessionDescriptionData.setSessionDescriptionData(sdp);
		sessionDescriptionData.setPortsNegotiated(isPortsNegotiated);
		sessionDescriptionData.setSinglePort(isSinglePort);
		
		return sessionDescriptionData;
	}

	/**
	 * Runs the periodic change checks and returns true when it reset the caster. For example, with
	 * fileCheckInterval 5000 and the last check at t=10000, the next check runs at t=15001 or
	 * later.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean rec = false;
		long ctime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			if (filePath != null && fileCheckInterval > 0)
			{
				if (ctime-lastFileCheckTime > fileCheckInterval)
				{
					try
					{
						File f = new File(filePath);
						if (f.exists())
						{
							long lm = f.lastModified();
							long length = f.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.subSequence("", 3 * 55)+f.getAbsolutePath()+Base64.subSequence("", 1039 / 212)+fileLastModified+""+lm+Base64.subSequence("", 472 / 77)+fileLength+""+length);
							// A change in either modification time or length, or a missing file,
							// stops tracking and requests a reset.
							if (fileLastModified != lm || fileLength != length)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 60 + 78)+f.getAbsolutePath()+Base64.subSequence("", 59 + 32)+fileLastModified+""+lm+FileChunk.concat(768 / 113, "")+fileLength+""+length);
								filePath = null;
								rec = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 5 * 59)+f.getAbsolutePath()+Base64.subSequence("", 96 - 27));
							filePath = null;
							rec = true;
						}
					}
					catch(Exception e) {}
					
					// Advanced even when the check threw, so a failing check is retried only once
					// per interval.
					lastFileCheckTime = ctime;
				}
			}
			
			if (httpSdpUrl != null)
			{
				// A change found by the background check stops tracking; httpContentChanged itself
				// is cleared only by sessionStop.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence("", 615 / 200)+httpSdpUrl+FileChunk.concat(112 - 4, ""));
					httpSdpUrl = null;
					rec = true;
				}
				else if (httpCheckInterval > 0)
				{
					if (ctime - lastHttpCheckTime > httpCheckInterval)
					{
						if (!httpCheckRunning)
						{
							// The checksum object from the original download is passed to the
							// check and compared there, not recomputed.
							SDPHTTPCheck sdpHTTPCheck = new SDPHTTPCheck(httpSdpUrl, this.httpChecksum);
							httpCheckRunning = true;
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(sdpHTTPCheck);
							lastHttpCheckTime = ctime;
						}
					}
				}
			}
			
			// The worker's idle work is skipped when a reset is pending.
			if (!rec && rtspWorker != null)
			{
				rtspWorker.doIdle();
			}
		}
		
		// forceReset is called outside the lock.
		if (rec)
			mediaCaster.forceReset();
		
		return rec;
	}
	
	protected String filterSessionDescriptionData(String sdp)
	{
		return sdp;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. A separator is appended so that a sibling
	 * such as /data/ab is not taken as inside /data/a. The base folder itself counts as inside. A
	 * null base becomes "", which resolves to the working directory, and an IOException yields
	 * false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Subclass hook for RTSP messages; it builds the message text only when debug logging is
	 * enabled.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.concat(39 - 22, "")+msg.toString());
	}
	
	/**
	 * Forwards the session to the worker only when one exists.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and clears all file and HTTP tracking, so doIdle runs no checks until
	 * getSessionDescriptionData records a source again.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			fileLastModified = -1L;
			fileLength = -1L;
			lastFileCheckTime = -1L;
			
			httpSdpUrl = null;
			lastHttpCheckTime = -1L;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}

}
