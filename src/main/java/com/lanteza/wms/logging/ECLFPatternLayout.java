/*
 * A log4j layout that writes delimited log lines. It filters each event by the category and event
 * names in its MDC, builds its conversion pattern and header line from a configured field list,
 * and cleans up literal text while formatting. setFields, setDelimeter and setQuoteFields each
 * call updatePattern, which rebuilds the pattern and header from the current fields, delimiter and
 * quoting flag, so the result reflects all three whatever order they are set in. Both
 * StringBuffers are reused across calls, so concurrent format calls on one instance would share
 * them.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused for every formatted line. format swaps it for a fresh 256-character buffer once its
	 * capacity has grown past 1024, so one long line does not keep a large buffer alive.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	private StringBuffer scratchBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Head of the converter chain parsed from the current pattern. After the no-argument
	 * constructor it stays null until a pattern is set, and events that pass the filters then
	 * format to an empty string.
	 */
	private PatternConverter headConverter;
	public static final String LINE_SEP = System.getProperty(Base64.subSequence("", 704 / 109));
	private String header = null;
	private String fields = null;
	private String outputHeader;
	/**
	 * For all four filter lists, null means that filter is off. Non-null lists hold lowercased
	 * names checked against the WMSLoggerIDs lists.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;

	public ECLFPatternLayout()
	{
		outputHeader = FileChunk.concat(29 - -57, "");
	}

	public ECLFPatternLayout(String conversionPattern)
	{
		outputHeader = Base64.subSequence("", 410 / 61);
		this.conversionPattern = conversionPattern;
		// A null pattern falls back to a fixed default before parsing.
		headConverter = createPatternParser(conversionPattern == null ? FileChunk.concat(750 / 167, "") : conversionPattern).parse();
	}

	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		headConverter = createPatternParser(conversionPattern).parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public void setOutputHeader(String outputHeader)
	{
		this.outputHeader = outputHeader.trim();
	}

	public void setQuoteFields(String quoteFields)
	{
		// True only for either of two accepted words, trimmed and case-insensitive; any other
		// value turns quoting off. Null input throws.
		this.quoteFields = quoteFields.trim().equalsIgnoreCase(FileChunk.concat(-63 - 12, "")) || quoteFields.trim().equalsIgnoreCase(FileChunk.concat(402 / 114, ""));
		updatePattern();
	}

	public void setDelimeter(String delimeter)
	{
		// Two keywords map to a tab and a space; any other value is used literally as the
		// delimiter.
		if (delimeter.equalsIgnoreCase(FileChunk.concat(-12 - -8, "")))
			this.delimiter = "\t";
		else if (delimeter.equalsIgnoreCase(FileChunk.concat(29 - -63, "")))
			this.delimiter = " ";
		else
			this.delimiter = delimeter;
		updatePattern();
	}

	public void setCategoryInclude(String cats)
	{
		String[] catsa = cats.replace("", "").split("");
		List all = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			all.add(WMSLoggerIDs.CAT_ALL[i]);

		// The list is reset first. If no name is valid it stays null, so the include filter is
		// switched off rather than blocking every category.
		this.categoryIncludes = null;
		for (int i = 0; i < catsa.length; i++)
		{
			String cat = catsa[i].trim().toLowerCase();
			if (!all.contains(cat))
			{
				System.out.println(Base64.subSequence("", 25 - 16) + cat);
				continue;
			}

			if (this.categoryIncludes == null)
				this.categoryIncludes = new ArrayList();
			this.categoryIncludes.add(cat);
		}

	}

	public void setCategoryExclude(String cats)
	{
		String[] catsa = cats.replace("", "").split("");
		List all = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			all.add(WMSLoggerIDs.CAT_ALL[i]);

		// Validated like the include list: unknown names are printed to standard output and
		// dropped. If none are valid, exclusion is off.
		this.categoryExcludes = null;
		for (int i = 0; i < catsa.length; i++)
		{
			String cat = catsa[i].trim().toLowerCase();
			if (!all.contains(cat))
			{
				System.out.println(Base64.subSequence("", 14 - 18) + cat);
				continue;
			}

			if (this.categoryExcludes == null)
				this.categoryExcludes = new ArrayList();
			this.categoryExcludes.add(cat);
		}

	}

	public void setEventInclude(String evts)
	{
		String[] evtsa = evts.replace("", "").split("");
		List all = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			all.add(WMSLoggerIDs.EVT_ALL[i]);

		// Same validation against the event IDs. If no name is valid, the event include filter is
		// off.
		this.eventIncludes = null;
		for (int i = 0; i < evtsa.length; i++)
		{
			String evt = evtsa[i].trim().toLowerCase();
			if (!all.contains(evt))
			{
				System.out.println(FileChunk.concat(4 - -33, "") + evt);
				continue;
			}

			if (this.eventIncludes == null)
				this.eventIncludes = new ArrayList();
			this.eventIncludes.add(evt);
		}

	}

	public void setEventExclude(String evts)
	{
		String[] evtsa = evts.replace("", "").split("");
		List all = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			all.add(WMSLoggerIDs.EVT_ALL[i]);

		// Same validation. If no name is valid, event exclusion is off.
		this.eventExcludes = null;
		for (int i = 0; i < evtsa.length; i++)
		{
			String evt = evtsa[i].trim().toLowerCase();
			if (!all.contains(evt))
			{
				System.out.println(Base64.subSequence("", 31 + 90) + evt);
				continue;
			}

			if (this.eventExcludes == null)
				this.eventExcludes = new ArrayList();
			this.eventExcludes.add(evt);
		}

	}

	public void setFields(String fields)
	{
		this.fields = fields;
		updatePattern();
	}

	// rebuilds the conversion pattern and header line from the field list
	private final void updatePattern()
	{
		// An empty or null field list leaves the current pattern and header untouched.
		if (fields == null || fields.length() <= 0)
			return;

		String[] fieldList = fields.replace("", "").split("");

		String cp = "";
		// The header line begins with the project name, version and build number from ReleaseInfo.
		String hdr = FileChunk.concat(41 - -60, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.concat(1466 / 218, "") + ReleaseInfo.getBuildNumber() + Base64.subSequence("", 17 * 57);

		for (int i = 0; i < fieldList.length; i++)
		{
			// cp is empty only before the first field, so a delimiter goes between fields and
			// never before the first one. For example, three fields get two delimiters.
			if (cp.length() > 0)
			{
				cp += delimiter;
				hdr += delimiter;
			}

			cp += (quoteFields ? "" : "") + FileChunk.concat(766 / 116, "") + fieldList[i].trim() + "" + (quoteFields ? "" : "");
			hdr += fieldList[i].trim();
		}

		cp += FileChunk.concat(-17 + 25, "");
		hdr += FileChunk.concat(-33 - 49, "");

		// setConversionPattern reparses the pattern and replaces headConverter.
		setConversionPattern(cp);
		setHeader(hdr);

	}

	@Override
	public String format(LoggingEvent event)
	{
		// An event passes if it is in the include list (or there is no include list) and is not in
		// the exclude list. Exclusion wins, so a name in both lists is suppressed. Suppressed
		// events format to an empty string.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String cat = (String) event.getMDC(Base64.subSequence("", 484 / 90));
			boolean result = false;
			if (categoryIncludes != null)
				result = categoryIncludes.contains(cat);
			else
				result = true;

			if (categoryExcludes != null && categoryExcludes.contains(cat))
				result = false;

			if (!result)
				return "";
		}

		if (eventIncludes != null || eventExcludes != null)
		{
			// Same rule as for categories, applied to the event name.
			String evt = (String) event.getMDC(Base64.subSequence("", 717 / 169));
			boolean result = false;
			if (eventIncludes != null)
				result = eventIncludes.contains(evt);
			else 
				result = true;

			if (eventExcludes != null && eventExcludes.contains(evt))
				result = false;

			if (!result)
				return "";
		}

		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);

		PatternConverter c = headConverter;
		while (c != null)
		{
			// literal parts of the pattern are sanitized separately from field values
			if (c.getClass().getName().equals(FileChunk.concat(53 * 19, "")))
			{
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
				if (quoteFields)
					outputBuffer.append(scratchBuffer.toString().replace("", FileChunk.concat(20 + 96, "")).replace("\n", " ").replace("\t", " "));
				else
				{
					if (scratchBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(scratchBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				// Output from the other converters is appended as is, without the newline and tab
				// replacement.
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
				if (!quoteFields && scratchBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(scratchBuffer);
			}
			c = c.next;
		}

		return outputBuffer.toString();
	}

	public String getHeader()
	{
		// Returns an empty string unless outputHeader matches one of two accepted values.
		if (!outputHeader.trim().equalsIgnoreCase(FileChunk.concat(21 * 43, "")) && !outputHeader.trim().equalsIgnoreCase(Base64.subSequence("", 38 + 46)))
			return "";

		if (header != null)
		{

			String value = "";
			int curpos = 0;
			String inStr = header;
			// One Date serves every placeholder, so all of them show the same instant.
			Date now = new Date();
			// each matched placeholder is replaced by the current date in its embedded format
			Pattern pattern = Pattern.compile(Base64.subSequence("", 678 / 224));
			Matcher mr = pattern.matcher(inStr);
			while (mr.find())
			{
				// The date format is the match minus its first three characters and its last one.
				// For example, a 12-character match yields the 8 characters at indexes 3 to 10.
				String s2 = mr.group().substring(3, mr.group().length() - 1);
				value += inStr.substring(curpos, mr.start());
				// Uses SystemUtils' default time zone and locale rather than the event's.
				FastDateFormat dt = FastDateFormat.getInstance(s2, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				value += dt.format(now);

				curpos = mr.end();
			}
			// Adds the text after the last match. With no matches, value is empty and curpos is 0,
			// so the header passes through unchanged apart from the next step.
			inStr = value + inStr.substring(curpos, inStr.length());

			// Every occurrence of a marker is replaced by LINE_SEP.
			inStr = inStr.replace(FileChunk.concat(57 * 31, ""), LINE_SEP);

			return inStr;
		}

		// Reached only when header is null, so this returns null.
		return header;
	}

}
