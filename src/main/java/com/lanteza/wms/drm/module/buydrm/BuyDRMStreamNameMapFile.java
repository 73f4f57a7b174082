/*
 * Maps stream names to aliases using a text file of "pattern, delimiter, alias" lines, with the
 * delimiter taken from BuyDRMStreamNameMapFiles. load() keeps every entry in file order in aliases
 * and also puts exact patterns in aliasMap. If any wildcard pattern exists other than a trailing
 * default entry, aliasMap is emptied and findMap scans the list in order instead. findMap first
 * calls reloadIfNeeded, which re-reads the file when its modification time or length changes,
 * checking at most once every 2000 ms.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{

	/**
	 * lastModified and fileLength are the file's values as recorded at the last load, and
	 * needReload compares against them; -1 means the file has not been loaded yet.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;

	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * useExactMap is true when aliasMap alone, plus the optional default, answers every lookup.
	 */
	private boolean useExactMap = true;
	private boolean hasDefaultAlias = false;
	private long lastCheckTime = -1;

	/**
	 * The file is parsed right away, so the object can be used as soon as it is built.
	 */
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}

	class StreamAlias
	{

		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		public String toString()
		{
			return Base64
					.subSequence(
							"",
							23 * 61)
					+ pattern
					+ FileChunk.concat(457 / 148,
							"")
					+ alias
					+ FileChunk.concat(13 * 45,
							"");
		}

	}

	/**
	 * Clears all state first so that a reload replaces the previous entries instead of adding to
	 * them.
	 */
	private final void load()
	{

		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(
				Base64.subSequence("",
						89 - 41)
						+ file.getAbsolutePath());

		aliases.clear();
		aliasMap.clear();
		useExactMap = true;
		hasDefaultAlias = false;

		// The delimiter is read on each load, so a changed delimiter takes effect at the next
		// reload.
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));

			String line;
			int nAliasSize = 0;
			int delimeterIndex = 0;
			String pattern = null;
			String alias = null;
			StreamAlias streamAlias = null;

			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;

				pattern = null;
				alias = null;

				// Only the first delimiter splits the line; lines with no delimiter are skipped.
				delimeterIndex = line.indexOf(nameDelimeter);
				if (delimeterIndex >= 0)
				{
					pattern = line.substring(0, delimeterIndex).trim();
					alias = line.substring(delimeterIndex + 1).trim(); // everything after the delimiter
				}

				if (pattern != null && alias != null)
				{

					streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					// Wildcard patterns are only counted here; exact patterns go into aliasMap.
					// With duplicate exact patterns, the map keeps the last line.
					if (pattern.indexOf("") >= 0)
					{
						nAliasSize++;
					}
					else
					{
						aliasMap.put(pattern, streamAlias);
					}
				}
			}

			// A final entry with the default pattern also passes the wildcard test, so its count
			// is taken back. Example: two exact lines plus a trailing default give nAliasSize 1,
			// then 0, so exact mode is kept; one extra wildcard line leaves 1 and switches to the
			// list scan.
			if (aliases.size() > 0)
			{
				if (aliases.get(aliases.size() - 1).pattern.equals(""))
				{
					hasDefaultAlias = true;
					nAliasSize--;
				}
			}

			if (nAliasSize > 0)
			{
				aliasMap.clear();
				useExactMap = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(
					FileChunk.concat(42 - -53,
							"")
							+ file.getAbsolutePath() + Base64.subSequence("",
										57 * 35) + aliasMap.size() + ""
							+ aliases.size() + Base64.subSequence("",
									-62 - 6) + useExactMap + Base64.subSequence("",
												29 * 35) + hasDefaultAlias);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(
					Base64.subSequence("",
							31 - -56)
							+ e.toString());
		}
		// The reader is closed whether or not reading failed.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(
					Base64.subSequence("",
							58 + 11)
							+ e2.toString());
		}

		// Size and time are recorded even after a failed read, so needReload does not retry until
		// the file changes.
		lastModified = file.lastModified();
		fileLength = file.length();

	}

	private final void reloadIfNeeded()
	{
		if (needReload())
			load();
	}

	/**
	 * Within 2000 ms of the last check this returns false without looking at the file. Example:
	 * checks at t=0 and t=1500 give false at 1500, and t=2500 checks the file again. lastCheckTime
	 * starts at -1, so the first call always checks.
	 */
	public boolean needReload()
	{
		long curTime = System.currentTimeMillis();
		if (lastCheckTime >= 0 && (curTime - lastCheckTime) <= 2000)
			return false;
		lastCheckTime = curTime;
		return lastModified != file.lastModified() || fileLength != file.length();
	}

	/**
	 * Returns null when there is no match. The default pattern matches any name and returns the
	 * whole name as its single wildcard match. Other patterns are rewritten into a regex by the
	 * two replace calls, and the match must cover the whole name (start 0, end at its length).
	 * Each captured group fills wildcardMatches in order; with no groups the list stays null.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch match = null;

		String weildcard = streamAlias.pattern;
		if (weildcard.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			weildcard = weildcard.replace("", Base64.subSequence("",
					1306 / 239));
			weildcard = weildcard.replace("", FileChunk.concat(1504 / 230,
					""));

			Pattern p = Pattern.compile("" + weildcard + "");
			Matcher m = p.matcher(streamName);
			if (m.find() && m.start() == 0 && m.end() == streamName.length())
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
				if (m.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for (int c = 0; c < m.groupCount(); c++)
						match.wildcardMatches.add(m.group(c + 1));
				}
			}
		}
		return match;
	}

	/**
	 * Synchronized so that a reload cannot change the lists during a lookup. In scan mode the
	 * first matching entry in file order wins, and exact entries are compared against the name
	 * untrimmed. In map mode the name is trimmed: a hit returns a match without wildcardMatches, a
	 * miss falls back to the default entry if there is one, and otherwise the result is null.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();

		BuyDRMStreamNameMapMatch match = null;

		if (!useExactMap)
		{
			String pattern = null;
			for (StreamAlias streamAlias : aliases)
			{
				pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName, streamAlias);
					if (match != null)
						return match;
				}
				else
				{
					if (pattern.equals(streamName))
					{
						match = new BuyDRMStreamNameMapMatch();
						match.pattern = streamAlias.pattern;
						match.alias = streamAlias.alias;
						return match;
					}
				}
			}

		}
		else
		{
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
			}
			else if (hasDefaultAlias)
			{
				streamAlias = aliases.get(aliases.size() - 1);
				match = matchAlias(streamName, streamAlias);
			}
		}

		return match;
	}
}
