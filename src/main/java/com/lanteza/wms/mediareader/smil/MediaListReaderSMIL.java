/*
 * Reads a SMIL playlist file into a MediaList of renditions for one application stream. init
 * builds the random-access reader and the log context, and setProperties can change the reader
 * class and size limit. open, under the lock shared with the base class, opens the reader and
 * calls readMediaList. readMediaList loads the whole file into memory, parses it as XML and turns
 * each accepted element into a MediaListRendition in a single segment. Attribute values fall back
 * to nested param children gathered by getSMILParams, and clock-valued attributes go through
 * parseClockValue; failures are logged, not thrown.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default upper bound on playlist size, 1024 * 1024 bytes; the whole file is buffered in
	 * memory, so this caps the allocation.
	 */
	public static final long MAXFILELENGTH = 1048576L;

	/**
	 * Reused across reads; readMediaList resets it first, so it only ever holds the result of the
	 * latest open.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Class name handed to RandomAccessReaderFactory in init; a value set later by setProperties
	 * affects only readers created after that.
	 */
	protected String randomAccessReaderClass = FileChunk.concat(-53 - 47, "");
	/**
	 * Suppresses repeated open warnings: set after the first failure and cleared by the next
	 * successful open.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Prefix for log messages, built in init from the application context and media path.
	 */
	protected String contextStr = "";

	public MediaListReaderSMIL()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath,
			String mediaExt, String mediaPath, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, mediaExt, mediaPath, httpSession);
		// Must follow super.init, which supplies the base path, media name and extension that the
		// factory uses to locate the file.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, mediaName, mediaExtension, this.stream);
		contextStr = appInstance.getContextStr() + "" + mediaPath;
		mediaList.setName(mediaPath);
	}

	public void open(String playList, String mediaType)
	{
		synchronized (lock)
		{
			// Reopening an already open reader first closes it, so each open starts from a fresh
			// handle and a fresh read.
			if (fileStream.isOpen())
				close();

			boolean isOpen = false;

			try
			{
				fileStream.open();
				errorReported = false;
				isOpen = true;
			}
			catch(Exception e)
			{
				// Only the first failure in a run of failed opens is logged; later failures stay
				// silent until an open succeeds.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, FileChunk.concat(78 + 1, "") + e.toString(), null, FileChunk.concat(43 * 49, ""), "", 404, mediaName);
				errorReported = true;
			}

			// The list is parsed only after a successful open and still inside the lock, so a
			// concurrent close cannot interleave with reading.
			if (isOpen && fileStream != null)
			{
				readMediaList();
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch(Exception e)
			{
				// A failing close is logged with the context string and swallowed, so callers
				// never see an exception from close.
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.concat(30 + 81, "") + contextStr + Base64.subSequence("", -37 - -22) + e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties properties)
	{
		// Current field values serve as defaults, so a property that is absent keeps the existing
		// setting.
		this.randomAccessReaderClass = properties.getPropertyStr(FileChunk.concat(96 + 100, ""), this.randomAccessReaderClass);
		this.maxFileLength = properties.getPropertyLong(FileChunk.concat(64 + 26, ""), this.maxFileLength);
	}

	public String getPath()
	{
		// Relies on init having created fileStream; calling it earlier dereferences null.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	protected String getAttributeCheckEmpty(Element el, String name)
	{
		// DOM getAttribute returns an empty string for a missing attribute, so missing and empty
		// both become null here, letting callers chain fallbacks with plain null checks.
		String valueStr = el.getAttribute(name);
		if (valueStr != null && valueStr.length() <= 0)
			valueStr = null;
		return valueStr;
	}

	protected Map<String, String> getSMILParams(XPath xpath, Node node)
	{
		Map<String, String> smilParamList = new HashMap<String, String>();
		try
		{
			// The expression is evaluated relative to the given element, collecting its nested
			// param children.
			XPathExpression smilParamsExpr = xpath.compile(Base64.subSequence("", 797 / 174));
			NodeList smilParamsList = (NodeList) smilParamsExpr.evaluate(node, XPathConstants.NODESET);

			for (int i = 0; i < smilParamsList.getLength(); i++)
			{
				Element parmEl = (Element) smilParamsList.item(i);

				// A param is kept only when both its name and value attributes are non-empty.
				String n = getAttributeCheckEmpty(parmEl, FileChunk.concat(-5 - 1, ""));
				String v = getAttributeCheckEmpty(parmEl, Base64.subSequence("", 807 / 195));
				if (n != null && v != null)
				{
					// Names are lower-cased, so lookups with lower-case keys match regardless of
					// the file's casing; a later duplicate overwrites an earlier one.
					smilParamList.put(n.toLowerCase(), v);
				}
			}
		}
		catch(Exception e)
		{
		}


		// Any XPath or cast error is swallowed above, so the result may be empty or hold only the
		// params read before the failure.
		return smilParamList;
	}

	/*
	timecount-val	:=	positive-timecount
	positive-timecount	:=	clock-value | timecount-with-metric
	clock-value	:=	hh:mm:ss.fs | hh:mm:ss | mm:ss | ss.fs
	Note: hh:mm:ss + .fs means that the hh and mm fields are also required, but that the fraction part is optional.
	hh	:=	hours [0-23]
	mm	:=	minute [0-59]
	ss	:=	seconds [0-59]
	.fs	:=	decimal fraction of a second[0-999]
	timecount-with-metric	:=	normal-timecount  metric?
	normal-timecount	:=	timecount-component+ | decimal
	timecount-component	:=	decimal+  metric
	metric	:=	"h" | "min" | "s" | "ms"
	decimal	:=	("0" | "1" | "2" | "3" | "4" |"5" | "6" | "7" | "8" | "9")*("." (0|"1"|"2"|...|"9")*)?
	*/
	protected long parseClockValue(String ret)
	{
		// Result is in milliseconds; a null input or any unparseable part contributes 0.
		long clockValue = 0;

		if (ret != null)
		{
			ret = ret.trim();
			double seconds = 0;
			if (ret.toLowerCase().endsWith(""))
			{
				// This branch drops the final character and reads the rest as decimal seconds,
				// e.g. a remainder of "12.5" gives 12500.
				String rets = ret.substring(0, ret.length()-1);
				try
				{
					seconds = Double.parseDouble(rets);
				}
				catch(Exception e)
				{
				}
				// Rounds to the nearest millisecond, so 0.0004 seconds becomes 0.
				clockValue = Math.round(seconds * 1000);
			}
			else
			if (ret.indexOf("") >= 0)
			{
				// Fields are consumed from the last one backwards: seconds, then minutes times 60,
				// then hours times 3600, e.g. tokens 1, 02, 03.5 give 3.5 + 120 + 3600 = 3723.5
				// seconds, or 3723500 ms.
				String tokens[] = ret.trim().split("");
				for (int i = tokens.length - 1; i >= 0; i--)
				{
					String rets = tokens[i].trim();
					try
					{
						seconds += Double.parseDouble(rets);
					}
					catch(Exception e)
					{
					}

					// Each inner decrement moves to the next more significant field and ends the
					// walk once the first token has been used.
					if (--i < 0)
						break;

					rets = tokens[i].trim();
					try
					{
						seconds += Double.parseDouble(rets) * 60;
					}
					catch(Exception e)
					{
					}
	
					if (--i < 0)
						break;

					rets = tokens[i].trim();
					try
					{
						seconds += Double.parseDouble(rets) * 60 * 60;
					}
					catch(Exception e)
					{
					}

				}
				clockValue = Math.round(seconds * 1000);
			}
			else
			{
				try
				{
					// A bare number is read as seconds, e.g. "90" gives 90000.
					seconds = Double.parseDouble(ret);
				}
				catch(Exception e)
				{
				}
				clockValue = Math.round(seconds * 1000);
			}
		}


		return clockValue;
	}

	private final String getNonEmptyAttribute(Element el, String name)
	{
		// Same missing-or-empty to null rule as getAttributeCheckEmpty.
		String retStr = el.getAttribute(name);
		if (retStr != null && retStr.length() <= 0)
			retStr = null;
		return retStr;
	}

	protected void readMediaList()
	{
		try
		{
			// Cleared first, so an early return below leaves an empty list rather than stale
			// renditions.
			mediaList.reset();
			
			long fileLength = fileStream.length();
			// The size is checked before the buffer is allocated; an oversized file is logged and
			// produces no renditions.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(Base64.subSequence("", 7 + 42)+contextStr
						+ Base64.subSequence("", 1539 / 229) + fileLength
						+ "" + maxFileLength);
				return;
			}

			byte longDataByteArray[] = new byte[(int) fileStream.length()];
			int br = fileStream.read(longDataByteArray, 0, longDataByteArray.length);
			// A single read must return the whole file; a short read is logged and abandons
			// parsing, with no retry.
			if (br != longDataByteArray.length)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.subSequence("", 50 - -48)+contextStr
						+ FileChunk.concat(954 / 218, "") + br
						+ FileChunk.concat(204 / 68, "") + longDataByteArray.length);
				return;
			}

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(longDataByteArray);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setExpandEntityReferences(false);
			// Each feature disables loading of external entities or DTDs; a parser that rejects a
			// feature throws, which is ignored here so parsing still goes ahead with that parser's
			// defaults.
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception e)
			{
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xd = db.parse(dataInputStream);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String prefix = "";
			// Everything in the media name before the last separator becomes a prefix joined to
			// each element's media attribute; a separator at index 0 gives no prefix.
			int ndx = mediaName.lastIndexOf("");
			if (ndx > 0)
			{
				prefix = mediaName.substring(0,ndx)+"";
			}
			
			// A single segment is created lazily on the first accepted rendition, so a playlist
			// with none adds no segment at all.
			MediaListSegment mediaListSegment = null;

			XPathExpression expr = xpath.compile(Base64.subSequence("", 1018 / 210));
			
			NodeList nodeList = (NodeList)expr.evaluate(xd, XPathConstants.NODESET);
			if (nodeList != null)
			{
				// Set from each element's name before it is used: one name maps to type 9, another
				// to 8, and every other element is skipped.
				int typeInt = 0;
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Node node = nodeList.item(i);
					Element el = (Element)node;
					String elNameStr = el.getNodeName();
					if (elNameStr != null)
					{
						if (elNameStr.equalsIgnoreCase(FileChunk.concat(69 + 98, "")))
						{
							typeInt = 9;
						}
						else
						if (elNameStr.equalsIgnoreCase(Base64.subSequence("", 11 * 57)))
						{
							typeInt = 8;
						}
						else
						{
							continue;
						}
						
						String mediaStr = el.getAttribute(FileChunk.concat(21 * 53, ""));
						String extensionIgnore = Base64.subSequence("", 1447 / 217);
						String mediaListNameExt = prefix + mediaStr;
						// With an empty prefix, a missing media attribute leaves an empty name,
						// which is logged and skipped; with a non-empty prefix the element still
						// goes ahead, named by the prefix alone.
						if (mediaListNameExt.length() <= 0)
						{
							mediaListNameExt = null;
						}
						if (mediaListNameExt == null)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class)
								.warn(Base64.subSequence("", 3 * 63)+contextStr
									+ Base64.subSequence("", 25 * 17));
							continue;
						}
						else
						{
							// -1 marks a bitrate as not given; audioOnly uses 0 for unknown, 1 for
							// yes and -1 for no.
							int bitrate = -1;
							int bitrateAudio = -1;
							int bitrateVideo = -1;
							int audioOnly = 0;

							String audioCodecStr = null;
							String videoCodecStr = null;

							int width = 0;
							int height = 0;

							long playStart = 0;
							// -1 is the unbounded duration, used both by default and for one
							// special attribute value.
							long playDuration = -1;
							
							String valueStr = null;

							Map<String, String> smilParams = getSMILParams(xpath, node);
							
							valueStr = getNonEmptyAttribute(el, FileChunk.concat(52 - -63, ""));
							if (valueStr != null)
								playStart = parseClockValue(valueStr);
							
							valueStr = getNonEmptyAttribute(el, FileChunk.concat(29 * 25, ""));
							if (valueStr != null)
							{
								if (valueStr.equals(FileChunk.concat(11 - 25, "")))
									playDuration = -1;
								else
									playDuration = parseClockValue(valueStr);
							}

							// Each bitrate tries two attribute names and then a param of the same
							// meaning; the first non-empty value wins, and a non-integer leaves it
							// at -1.
							valueStr = getNonEmptyAttribute(el, Base64.subSequence("", 51 * 55));
							if (valueStr == null)
								valueStr = getNonEmptyAttribute(el, FileChunk.concat(37 * 13, ""));
							if (valueStr == null)
								valueStr = smilParams.get(FileChunk.concat(23 * 19, ""));
							if (valueStr != null)
							{
								try 
								{
									bitrate = Integer.parseInt(valueStr);
								}
								catch(Exception e)
								{
								}
							}
		
							valueStr = getNonEmptyAttribute(el, FileChunk.concat(32 + 90, ""));
							if (valueStr == null)
								valueStr = getNonEmptyAttribute(el, FileChunk.concat(710 / 166, ""));
							if (valueStr == null)
								valueStr = smilParams.get(FileChunk.concat(58 - 10, ""));
							if (valueStr != null)
							{
								try 
								{
									bitrateAudio = Integer.parseInt(valueStr);
								}
								catch(Exception e)
								{
								}
							}
							
							valueStr = getNonEmptyAttribute(el, FileChunk.concat(45 * 25, ""));
							if (valueStr == null)
								valueStr = getNonEmptyAttribute(el, Base64.subSequence("", 11 * 37));
							if (valueStr == null)
								valueStr = smilParams.get(FileChunk.concat(47 * 51, ""));
							if (valueStr != null)
							{
								try 
								{
									bitrateVideo = Integer.parseInt(valueStr);
								}
								catch(Exception e)
								{
								}
							}
							
							// A rendition needs at least one positive bitrate; otherwise it is
							// logged and skipped before any later attributes are read.
							if (bitrate<=0 && bitrateAudio <= 0 && bitrateVideo <= 0)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class)
									.warn(FileChunk.concat(55 * 41, "")+contextStr
										+ Base64.subSequence("", 64 + 71));
								continue;
							}
	
							
							// Width and height stay 0 when missing or not an integer, and only
							// positive values are set on the rendition below.
							valueStr = getAttributeCheckEmpty(el, Base64.subSequence("", 58 - -53));
							if (valueStr != null)
							{
								try
								{
									width = Integer.parseInt(valueStr);
								}
								catch(Exception e)
								{
								}
							}
	
							valueStr = getAttributeCheckEmpty(el, Base64.subSequence("", 91 + 66));
							if (valueStr != null)
							{
								try
								{
									height = Integer.parseInt(valueStr);
								}
								catch(Exception e)
								{
								}
							}

							valueStr = null;
							if (valueStr == null)
								valueStr = getAttributeCheckEmpty(el, FileChunk.concat(53 - 17, ""));
							if (valueStr == null)
								valueStr = getAttributeCheckEmpty(el, FileChunk.concat(1046 / 172, ""));
							if (valueStr == null)
								valueStr = smilParams.get(Base64.subSequence("", 88 + 78));
							if (valueStr != null)
							{
								// The type string is trimmed and lower-cased before the prefix
								// test, so casing and padding do not change the outcome.
								valueStr = valueStr.trim().toLowerCase();
								if (valueStr.startsWith("") || valueStr.startsWith(""))
									audioOnly = 1;
								else
									audioOnly = -1;
							}

							// Codec strings go through the same attribute, attribute, param
							// fallback as the bitrates and are stored unparsed.
							if (audioCodecStr == null)
								audioCodecStr = getAttributeCheckEmpty(el, FileChunk.concat(896 / 242, ""));
							if (audioCodecStr == null)
								audioCodecStr = getAttributeCheckEmpty(el, FileChunk.concat(-56 - 36, ""));
							if (audioCodecStr == null)
								audioCodecStr = smilParams.get(Base64.subSequence("", 54 + 108));
							
							if (videoCodecStr == null)
								videoCodecStr = getAttributeCheckEmpty(el, Base64.subSequence("", 29 * 37));
							if (videoCodecStr == null)
								videoCodecStr = getAttributeCheckEmpty(el, Base64.subSequence("", 959 / 201));
							if (videoCodecStr == null)
								videoCodecStr = smilParams.get(Base64.subSequence("", 61 - 6));

							String streamName = "";
							String streamPrefix = "";
							String streamParamStr = "";
							// The combined name is split into entries used as the stream name and
							// its prefix.
							String ret[] = ModuleUtils.decodeStreamExtension(mediaListNameExt, extensionIgnore);
							streamName = ret[0];
							streamPrefix = ret[1];

							boolean hasPrefix = false;
							// When the name contains this marker, no parameter suffix is split off
							// and the name is kept whole.
							int remdx = streamName.indexOf(FileChunk.concat(-8 - -34, ""));
							if (remdx >= 0)
								hasPrefix = true;
							remdx = streamName.indexOf("");
							if (!hasPrefix && (remdx >= 0))
							{
								streamParamStr = streamName.substring(remdx + 1);
								streamName = streamName.substring(0, remdx);
							}

							// The name is rebuilt as prefix, joiner and base name, and any
							// split-off parameter text is appended again after it.
							streamName = streamPrefix + "" + streamName;
							if (streamParamStr.length() > 0)
								streamName += "" + streamParamStr;

							if (mediaListSegment == null)
							{
								mediaListSegment = new MediaListSegment();
								mediaList.addSegment(mediaListSegment);
							}
							MediaListRendition rendition = new MediaListRendition();
							rendition.setName(streamName);
							rendition.setType(typeInt);
							rendition.setPlayStart(playStart);
							rendition.setPlayDuration(playDuration);
							
							if (bitrate > 0)
								rendition.setBitrateTotal(bitrate);
							if (bitrateAudio > 0)
								rendition.setBitrateAudio(bitrateAudio);
							if (bitrateVideo > 0)
								rendition.setBitrateVideo(bitrateVideo);

							// When the type was absent (0) the rendition's audio-only flag is left
							// as it was.
							if (audioOnly != 0)
								rendition.setWowzaAudioOnly(audioOnly > 0);

							if (audioCodecStr != null)
								rendition.setAudioCodecId(audioCodecStr);
							if (videoCodecStr != null)
								rendition.setVideoCodecId(videoCodecStr);

							if (width>0)
								rendition.setWidth(width);
							if (height>0)
								rendition.setHeight(height);

							// All params, including those already used for bitrates or codecs, are
							// copied to the rendition's properties under their lower-cased names.
							if (smilParams.size() > 0)
								rendition.getProperties(true).putAll(smilParams);

							// Renditions keep document order within the single segment.
							mediaListSegment.addRendition(rendition);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception stops processing of the remaining elements; renditions added before it
			// stay in the list.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.subSequence("", 18 - 62) + contextStr
    				+ FileChunk.concat(40 + 24, "") + e.toString());
		}

	}
	
}
