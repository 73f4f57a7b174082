/*
 * Serves an authenticated HTTP admin page that lists each application instance's media-caster
 * streams and stream-map name groups, and takes form commands that start, stop, reset or remove
 * them. A request that carries a command runs it, gathers result text into a NextLoadMessages,
 * parks that in pendingMessages under a counter id, and answers with a 302 redirect carrying the
 * id. The next page load removes those messages by id and renders them above the listing. Requests
 * without a command either stream a classpath resource unchanged or, for the template page, fill
 * the cached template with generated HTML. Every application lookup goes through
 * acquireAppInstance under the virtual host's application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Characters that get a custom replacement: each index pairs with the same index in
	 * escapeReplacements, and HTMLEncode checks this table before its built-in cases.
	 */
	private static final char escapeChars[] = { }; 
	private static final String escapeReplacements[] = { Base64.subSequence("",254/52), Base64.subSequence("",609/187), Base64.subSequence("",118-3), FileChunk.concat(-51-49,"") };

	/**
	 * Builds the result one character at a time: a table match appends its replacement, otherwise
	 * the switch escapes the five HTML-special characters and copies anything else unchanged, so
	 * "a<b" becomes "a&lt;b".
	 */
	public static String HTMLEncode(String plainText)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < plainText.length(); i++)
		{
			char currentChar = plainText.charAt(i);
			// Stays true only when no table entry matched, so the switch below never escapes a
			// character twice.
			boolean notEncoded = true;
			for (int escapeIndex = 0; escapeIndex < escapeChars.length; escapeIndex++)
			{
				if (escapeChars[escapeIndex] == currentChar)
				{
					buffer.append(escapeReplacements[escapeIndex]);
					notEncoded = false;
					break;
				}
			}
			if (notEncoded)
			{
				switch (currentChar)
				{
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				case '\'':
					buffer.append("&#39;");
					break;
				default:
					buffer.append(currentChar);
					break;
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * HTML template, read once from the classpath on the first page render and reused by every
	 * later request.
	 */
	private String template = null;
	
	/**
	 * Last id handed out for parked messages; it is incremented and used as the pendingMessages
	 * key only while holding the pendingMessages lock, so the first command gets key "1".
	 */
	private int messageCounter = 0;
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Result text of one command, kept until the redirected page load shows it; errors and infos
	 * stay null until the first message arrives.
	 */
	class NextLoadMessages 
	{
		String errors = null;
		String infos = null;
		
		/**
		 * Messages are HTML-encoded when they are added, so the page can insert them without
		 * further escaping; later messages are joined to earlier ones with a fixed separator.
		 */
		final void addError(String msg)
		{
			if (errors == null)
				errors = HTMLEncode(msg);
			else
				errors = errors + Base64.subSequence("",-23-(-54)) + HTMLEncode(msg);
		}

		final void addInfo(String msg)
		{
			if (infos == null)
				infos = HTMLEncode(msg);
			else
				infos = infos + Base64.subSequence("",51*47) + HTMLEncode(msg);
		}
	}
	
	/**
	 * Looks up an instance of the named application and touches it; on a missing application or
	 * instance it records an error and returns null, so callers only need a null check.
	 */
	private final IApplicationInstance acquireAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String applicationName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		
		// The write lock is released in the finally block even on the exception path, whose early
		// return still hands back whatever instance was found before the failure.
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(applicationName);
			if (application != null)
			{
				appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();							
				}
				else
				{
					nextLoadMessages.addError(FileChunk.concat(47*41,"") + applicationName+""+appInstanceName);
				}
			}
			else
			{
				nextLoadMessages.addError(FileChunk.concat(31*63,"") + applicationName);
			}			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("",-8-(-63))+e.toString());
			return appInstance;
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	/**
	 * Handles both form commands and page or resource requests; nothing runs unless
	 * doHTTPAuthentication accepts the request, and it answers the client itself when it refuses.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;			   
		
        String path = getPath(req,false);
        String path2 = getPath(req,true);
	
		// With an empty sub-path the browser is redirected (302) to a URL built from the full path
		// plus a fixed suffix instead of serving anything.
		if (path2.length() <= 0 || path2.equals(""))
		{
			resp.setResponseCode(302);
			
			String redirURL = (path2.length()<=0 ? path+"" : "")+FileChunk.concat(15-(-23),"");
			resp.setHeader(Base64.subSequence("",-61-(-29)),redirURL);
		}
		else
		{
			// Keeps the part of the full path before the provider's own sub-path, e.g. a
			// 10-character path with a 4-character sub-path keeps its first 6 characters; the
			// command redirect starts from this prefix.
			String strippedPathPrefix = path.substring(0, path.length() - path2.length());
			String queryStr = "";
			
			int queryStrIdx = path2.indexOf("");
			// When the marker is found, the text after it becomes the query string (read later for
			// the message id) and path2 keeps only the text before it.
			if (queryStrIdx >= 0)
			{
				queryStr = path2.substring(queryStrIdx+1);
				path2 = path2.substring(0, queryStrIdx);
			}
			
			if (!path2.startsWith(""))
				path2 = ""+path2;
			
			String command = "";

			// Form posts arrive under this prefix: the body is parsed so form fields can be read
			// as parameters, and path2 is reset to a fixed page name so an empty command still
			// renders a page.
			if (path2.startsWith(Base64.subSequence("",1512/239)))
			{
				req.parseBodyForParams(true);
				command = req.getParameter(FileChunk.concat(389/129,""));
				path2 = FileChunk.concat(245/69,"");
			}
			
			if (command == null)
				command = "";

				
			NextLoadMessages nextLoadMessages = null;
			// A non-empty command always ends in a redirect, even when it is unknown or its
			// parameters are missing; then no messages are parked and the id stays empty.
			if (command.length() > 0)
			{
				if (command.equals(FileChunk.concat(445/136,"")))
				{
					String serverName = req.getParameter(Base64.subSequence("",13*49));

					String appInstanceName = FileChunk.concat(36-39,"");
					String onTargetName = req.getParameter(FileChunk.concat(397/89,""));
					String clipName = req.getParameter(FileChunk.concat(-46-21,""));
			
					// The server parameter may name an instance after a marker; when the marker is
					// present, the text after it becomes the instance name and the text before it
					// the application name.
					if (serverName != null && onTargetName != null && clipName != null)
					{
						int onInstanceNameIdx = serverName.indexOf("");
						if (onInstanceNameIdx >= 0)
						{
							appInstanceName = serverName.substring(onInstanceNameIdx+1);
							serverName = serverName.substring(0,onInstanceNameIdx);
						}
					
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, serverName, appInstanceName);
						
						if (appInstance != null)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							boolean nextLoadValid = true;
							
							String streamExt = Base64.subSequence("",19*9);
							
							// The requested clip is resolved through the instance's play aliases;
							// a null result records an error and, through the branches below,
							// leaves nothing to start.
							if (clipName != null)
							{
								String origClipName = clipName;
								clipName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(clipName);
								if (clipName == null)
								{
									nextLoadMessages.addError(FileChunk.concat(125-116,"")+origClipName+"");
								}
							}
						
							List<String> streamNames = new ArrayList<String>();
							if (clipName != null)
							{
								String[] parts = ModuleUtils.decodeStreamExtension(clipName, streamExt);
								String baseName = parts[0];
								String extension = parts[1];
								
								// When the base name contains this token, the start suffix is left
								// in place; otherwise everything from the marker onward is cut off
								// before the name is used.
								boolean hasEscapedLiteralCount = baseName.indexOf(FileChunk.concat(-63-(-8),"")) >= 0;

								int startIndex = baseName.indexOf("");
								if (!hasEscapedLiteralCount && startIndex >= 0)
								{
									String startStr = baseName.substring(startIndex+1);
									baseName = baseName.substring(0, startIndex);
								}

								// content type 2: the clip is a media list
								if (appInstance.getMediaReaderContentType(extension) == 2)
								{
									try
									{
										// Parse failures are caught below and only logged, so the
										// page still redirects without an error message for them.
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, baseName, extension, null);

										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.concat(798/144,"") + appInstance.getContextStr() + Base64.subSequence("",21-20));
										}
										else
										{
											MediaListSegment segment = mediaList.getFirstSegment();
											if (segment == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.concat(27-(-35),"") + appInstance.getContextStr() + Base64.subSequence("",51*23));
											}
											else
											{
												List<MediaListRendition> renditions = segment.getRenditions();
												// A list that parses but has no first segment or no
												// renditions is logged as a warning and adds no
												// group.
												if (renditions.size() <= 0)
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.concat(57*61,"") + appInstance.getContextStr() + FileChunk.concat(23+96,""));
												}
												else
												{
													// The group is named after the list's base name and
													// keeps the parsed list; it is registered on the
													// stream map after the rendition loop fills it.
													MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
													
													streamMapGroup.setName(baseName);
													streamMapGroup.setMediaList(mediaList);
													
													// only renditions of type 9 that are not audio-only are added
													for (MediaListRendition rendition : renditions)
													{
														if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO && !rendition.isWowzaAudioOnly())
														{
															String name = rendition.getName();
															// Rendition names are de-duplicated, so two
															// renditions with the same name yield one stream and
															// one group entry.
															if (!streamNames.contains(name))
															{
																streamNames.add(name);
																streamMapGroup.add(name);
															}
														}
													}
													
													streamMap.addNameGroup(streamMapGroup);													
												}
											}
										}																			
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence("",890/137) + appInstance.getContextStr() + Base64.subSequence("",55-43) + e.toString());
									}
								}
								else
								{
									// A plain clip becomes a single stream name made from its
									// extension and base name.
									streamNames.add(extension+""+baseName);
								}
							}
							else
							{
								nextLoadValid = false;
							}

							if (nextLoadValid)
							{
								MediaCasterStreamManager pubManager = appInstance.getMediaCasterStreams().getStreamManager();

								// The target must be a configured media caster type on this
								// virtual host; otherwise nothing starts and one error is
								// recorded.
								if (vhost.getMediaCasterList().getMediaCasterDef(onTargetName) == null)
								{
									nextLoadMessages.addError(Base64.subSequence("",63*9) + appInstance.getContextStr() + Base64.subSequence("",63*31) + onTargetName);
								}
								else
								{
									try
									{
										// Each stream is started separately and gets its own info
										// or error line; an exception stops the loop and is only
										// logged, so earlier results remain.
										for(String streamName : streamNames)
										{
											boolean startStreamResult = pubManager.startStream(streamName, onTargetName);
											if (startStreamResult)
												nextLoadMessages.addInfo(FileChunk.concat(37*53,"") + appInstance.getContextStr() + Base64.subSequence("",21+66) + streamName);
											else
												nextLoadMessages.addError(FileChunk.concat(-2-(-46),"") + appInstance.getContextStr() + Base64.subSequence("",19*47) + streamName);
										}
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence("",1264/193) + appInstance.getContextStr() + Base64.subSequence("",-7-11) + e.toString());
									}
								}
							}
						}
					}				
				}
				else if (command.equals(FileChunk.concat(39*59,"")))
				{
					String connQueryPassword = req.getParameter(FileChunk.concat(213/38,""));
					String appName = req.getParameter(Base64.subSequence("",35*43));
					String appInstanceName = FileChunk.concat(64+79,"");
					String streamName = req.getParameter(FileChunk.concat(12-25,""));
					
					if (appName != null && streamName != null)
					{
						int onInstanceNameIdx = appName.indexOf("");
						if (onInstanceNameIdx >= 0)
						{
							appInstanceName = appName.substring(onInstanceNameIdx+1);
							appName = appName.substring(0,onInstanceNameIdx);
						}
			
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							String streamExt = Base64.subSequence("",146/35);
							
							// The stop command trims the stream name the same way the start
							// command trims clip names, so stopping uses the root name that
							// starting produced.
							String[] parts = ModuleUtils.decodeStreamExtension(streamName,streamExt);
							String rootStreamName = parts[0];
							String clipExt = parts[1];

							boolean hasEscapedLiteralCount = rootStreamName.indexOf(FileChunk.concat(25*15,"")) >= 0;
							
							int startIndex = rootStreamName.indexOf("");
							if (!hasEscapedLiteralCount && startIndex >= 0)
							{
								String startStr = rootStreamName.substring(startIndex+1);
								rootStreamName = rootStreamName.substring(0, startIndex);
							}

							MediaCasterStreamManager pubManager = appInstance.getMediaCasterStreams().getStreamManager();

							// The boolean result of stopStream alone decides whether an info or an
							// error message is recorded.
							boolean result = pubManager.stopStream(rootStreamName);
							if (result)
								nextLoadMessages.addInfo(FileChunk.concat(5*41,"") + appInstance.getContextStr() + Base64.subSequence("",31*11) + rootStreamName);
							else
								nextLoadMessages.addError(FileChunk.concat(737/137,"") + appInstance.getContextStr() + Base64.subSequence("",124-71) + rootStreamName);
						}
					}

				}
				else if (command.equals(Base64.subSequence("",15*49)))
				{
					String connQueryPassword = req.getParameter(Base64.subSequence("",119-118));
					String appName = req.getParameter(Base64.subSequence("",-5-3));
					String appInstanceName = Base64.subSequence("",900/175);
					String streamName = req.getParameter(FileChunk.concat(34+116,""));

					if (appName != null && streamName != null)
					{
						int onInstanceNameIdx = appName.indexOf("");
						if (onInstanceNameIdx >= 0)
						{
							appInstanceName = appName.substring(onInstanceNameIdx+1);
							appName = appName.substring(0,onInstanceNameIdx);
						}
					
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							String streamExt = FileChunk.concat(37+39,"");
							
							String[] parts = ModuleUtils.decodeStreamExtension(streamName,streamExt);
							String streamNameOnly = parts[0];
							String streamExtOnly = parts[1];

							// Only a stream that currently has a media caster can be reset;
							// forceReset acts on that caster and an unknown name records an error
							// instead.
							MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamNameOnly);
							if (mediaCasterStreamItem != null)
							{
								mediaCasterStreamItem.getMediaCaster().forceReset();
								nextLoadMessages.addInfo(Base64.subSequence("",631/179) + appInstance.getContextStr() + FileChunk.concat(47-46,"") + streamNameOnly);
							}
							else
							{
								nextLoadMessages.addError(FileChunk.concat(17*53,"") + appInstance.getContextStr() + FileChunk.concat(-26-(-27),"") + streamNameOnly);
							}
						}
					}
				}
				else if (command.equals(FileChunk.concat(100-62,"")))
				{
					String connQueryPassword = req.getParameter(Base64.subSequence("",13*51));
					String appName = req.getParameter(Base64.subSequence("",31*9));
					String appInstanceName = FileChunk.concat(3-46,"");
					String streamName = req.getParameter(Base64.subSequence("",35*7));

					if (appName != null && streamName != null)
					{
						String streamExt = FileChunk.concat(16-(-31),"");
						
						String[] parts = ModuleUtils.decodeStreamExtension(streamName,streamExt);
						String streamGroupNumStr = parts[0];
						String streamExtOnly = parts[1];

						// The stream name must be a numeric group id; anything unparsable, e.g.
						// "abc", leaves -1, which is then passed to removeNameGroup.
						int streamGroupId = -1;
						try
						{
							streamGroupId = Integer.parseInt(streamGroupNumStr);
						}
						catch(Exception e)
						{}
						
						int onInstanceNameIdx = appName.indexOf("");
						if (onInstanceNameIdx >= 0)
						{
							appInstanceName = appName.substring(onInstanceNameIdx+1);
							appName = appName.substring(0,onInstanceNameIdx);
						}
					
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							MediaStreamMapGroup group = streamMap.removeNameGroup(streamGroupId);
							// Only a removed group produces a message; when no group matches,
							// nothing is recorded, though messages from the lookup step are still
							// parked.
							if (group != null)
							{
								nextLoadMessages.addInfo(Base64.subSequence("",11*19) + appInstance.getContextStr() + Base64.subSequence("",5-(-58)) + group.getName());
							}
						}
					}
					
				}
				
				String doneLoadId = "";
				
				if (nextLoadMessages != null)
				{
					// Counter increment and map insert share one lock so concurrent commands never
					// reuse an id.
					synchronized (pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter+"",nextLoadMessages);
						doneLoadId = FileChunk.concat(29*51,"")+messageCounter;
					}
				}
				
				resp.setResponseCode(302);
				// The redirect target is the stripped prefix plus a fixed page path plus the id,
				// so the browser's follow-up GET fetches and clears these messages.
				resp.setHeader(FileChunk.concat(17*63,""), ""+strippedPathPrefix+FileChunk.concat(7*57,"")+doneLoadId);
			}	
			else
			{
				BufferedInputStream bis = null;
				try
				{
					// Unknown resource names fall back to a fixed default page instead of failing.
					if (getClass().getResource(Base64.subSequence("",410/94)+path2) == null)
						path2 = FileChunk.concat(3*21,"");
					InputStream is = getClass().getResourceAsStream(Base64.subSequence("",5*17)+path2);
					bis = new BufferedInputStream(is);
					OutputStream os = resp.getOutputStream();
					
					// Every resource except the template page is copied to the response in
					// 4096-byte chunks and the method returns; the finally block still closes the
					// stream.
					if (!path2.equals(FileChunk.concat(27*11,"")))
					{
						byte data[] = new byte[4096];
						int bytesRead = 0;
						while((bytesRead=bis.read(data))>=0)
						{
							os.write(data, 0, bytesRead);
						}
						
						return;
					}
					
					ByteArrayOutputStream baos = null;
					DataOutputStream dos = null;
					
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
					String doneLoadStr = queryMap.get(FileChunk.concat(57+12,""));
					
					nextLoadMessages = null;
					// Removing the entry means each set of messages is shown only once; a missing
					// or unknown id returns null and the page shows no messages.
					synchronized (pendingMessages)
					{
						nextLoadMessages = pendingMessages.remove(doneLoadStr);
					}
					
					
					// Only the first render reads the template stream; later renders leave it
					// unread and use the cached text.
					if (this.template == null)
					{
						byte data[] = new byte[4096];
						int bytesRead = 0;
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						while((bytesRead=bis.read(data))>=0)
						{
							dos.write(data, 0, bytesRead);
						}
						this.template = new String(baos.toByteArray(), Base64.subSequence("",29*51));
					}
					
					StringBuffer htmlCode = new StringBuffer();
					
					// Errors are logged and emitted before infos, each wrapped in its own markup.
					if (nextLoadMessages != null)
					{
						if (nextLoadMessages.errors != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.concat(119+63,"") + nextLoadMessages.errors);
							htmlCode.append(FileChunk.concat(-53-(-50),"")+nextLoadMessages.errors+Base64.subSequence("",47+106));
						}
						
						if (nextLoadMessages.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence("",66+57) + nextLoadMessages.infos);
							htmlCode.append(Base64.subSequence("",896/179)+nextLoadMessages.infos+FileChunk.concat(1336/204,""));
						}
					}

					String vhostName = vhost.getName();
					vhostName = HTMLEncode(vhostName);
					
					htmlCode.append(Base64.subSequence("",969/145));
					
					vhost.getApplicationNames();
					List<String> appFolderNames = vhost.getApplicationFolderNames();
					// Each application folder gets one block per loaded instance; getAppInstance
					// returning null skips that name.
					for(String appFolderName : appFolderNames)
					{
						String appFolderNameHTML = HTMLEncode(appFolderName);
						
						boolean hasAppInstances = false;
						
						IApplication application = vhost.getApplication(appFolderName);
						if (application != null)
						{
							for(String appInstanceName : application.getAppInstanceNames())
							{
								String appInstanceNameHTML = HTMLEncode(appInstanceName);
								
								IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
								if (appInstance == null)
									continue;
								
								hasAppInstances = true;
								
								htmlCode.append(Base64.subSequence("",39*39) + appFolderNameHTML + ""+appInstanceNameHTML+FileChunk.concat(-7-2,"")); 
								
								MediaStreamMap streamMap = appInstance.getStreams();
								
								MediaCasterStreamManager streamInfo = appInstance.getMediaCasterStreams().getStreamManager();

								boolean firstItem = true;
								
								// Copying the stream list into a TreeSet lists streams in natural
								// string order, and the section header is written only before the
								// first stream.
								TreeSet<String> sortedStreamList = new TreeSet<String>(streamInfo.getStreamList());
								Iterator<String> itr = sortedStreamList.iterator();
								while(itr.hasNext())
								{
									if (firstItem)
									{
										htmlCode.append(FileChunk.concat(153/43,"")); 
										firstItem = false;
									}
									
									String streamName = itr.next();
									String streamNameHTML = HTMLEncode(streamName);
									
									htmlCode.append(Base64.subSequence("",-50-45) + streamNameHTML + Base64.subSequence("",785/166) + vhostName + FileChunk.concat(101-25,"") + appFolderNameHTML + ""+appInstanceNameHTML + 
										Base64.subSequence("",87+58) + streamNameHTML + FileChunk.concat(33*39,"") +
										vhostName + Base64.subSequence("",58-(-23)) + appFolderNameHTML + ""+appInstanceNameHTML + 
										Base64.subSequence("",46+6) + streamNameHTML + FileChunk.concat(31*33,""));
								}
								
								// Name-group rows link to the group id, which the group-removal
								// command parses back as its number.
								Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
								if (nameGroups != null)
								{
									firstItem = true;
									for(MediaStreamMapGroup group : nameGroups)
									{
										if (firstItem)
										{
											htmlCode.append(FileChunk.concat(358/73,"")); 
											firstItem = false;
										}
										
										htmlCode.append(FileChunk.concat(21+9,""));
										
										htmlCode.append(FileChunk.concat(49*25,"")+HTMLEncode(group.getName())+
											FileChunk.concat(171/55,"")+
												vhostName+FileChunk.concat(1646/246,"")+appFolderNameHTML+""+appInstanceNameHTML+FileChunk.concat(-64-13,"")+HTMLEncode(group.getName())+
												Base64.subSequence("",43-63)+group.getId()+FileChunk.concat(578/117,""));
										for(String name : group.getNames())
										{
											htmlCode.append(Base64.subSequence("",61*17)+HTMLEncode(name)+Base64.subSequence("",755/196));
										}
										htmlCode.append(FileChunk.concat(354/115,""));
									}
								}
								
								htmlCode.append(Base64.subSequence("",-64-38)+vhostName+Base64.subSequence("",47*57)+appFolderNameHTML+""+appInstanceNameHTML+
										Base64.subSequence("",31*11));
								}
						}
						// Folders with no loaded instance still get a row, built from the folder
						// name alone.
						if (!hasAppInstances)
						{
							htmlCode.append(FileChunk.concat(-6-37,"")+appFolderNameHTML+FileChunk.concat(15*53,""));
							htmlCode.append(Base64.subSequence("",118+114)+vhostName+FileChunk.concat(578/126,"")+appFolderNameHTML+FileChunk.concat(46-8,""));
						}
					}		
					
					htmlCode.append(FileChunk.concat(27*3,""));
					
					String tmpTemplate = this.template;
					// The generated HTML replaces the template's placeholder text in a copy, so
					// the cached template keeps its placeholder for the next request.
					tmpTemplate = tmpTemplate.replace(Base64.subSequence("",521/93), htmlCode.toString());
					// getBytes() with no argument encodes with the platform default charset, not
					// the charset used to decode the template.
					os.write(tmpTemplate.getBytes());
				}
				catch (Exception e)
				{
					// Any failure while serving is logged and the stack trace printed; the
					// response is left as far as it was written.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence("",3*3)+e.toString());
					e.printStackTrace();
				}
				finally
				{
					// The input stream is closed on every path, and errors while closing are
					// ignored.
					if (bis != null)
						try {bis.close();} catch(Exception e){}
				}
			}
		}
		
	}
}
