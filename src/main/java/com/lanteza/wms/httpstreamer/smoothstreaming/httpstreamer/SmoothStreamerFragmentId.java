/*
 * Turns a Smooth Streaming fragment request into session id, bitrate, start timecode, chunk id,
 * fragment type and the info and keyframes flags. parseURL searches the URL once for each
 * SECTIONSTARTS entry, records each section found in sectionPresent, and fills fields from that
 * section's numeric value. parseURL2 instead splits the last path segment into parameters and sets
 * fields by each parameter's prefix. The has...Section methods read sectionPresent by fixed
 * position, so they depend on the order of SECTIONSTARTS.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Order matters: parseURL switches on the array index and the has...Section getters read
	 * positions 0 through 7, so inserting or reordering entries shifts every mapping.
	 */
	public static final String[] SECTIONSTARTS = new String[] { FileChunk.concat(29 * 23, ""), FileChunk.concat(50 - 62, ""), Base64.subSequence("", -4 - -40), Base64.subSequence("", 492 / 123), FileChunk.concat(1170 / 225, ""), Base64.subSequence("", 107 - 75), Base64.subSequence("", 53 * 19), FileChunk.concat(19 * 53, "") };
	/**
	 * One found-flag per section name; only parseURL sets these.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0L;
	private long chunkId = 0L;
	/**
	 * Defaults to 9; the parse methods change it to 8 or 9 only when a fragment name or type
	 * parameter is seen.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();

		for(int i=0; i<SECTIONSTARTS.length; i++)
		{	
			String sectionStart = SECTIONSTARTS[i];
			
			// The section name is matched without regard to case because the search runs on a
			// lowercased copy, while the value is cut from the original URL.
			int startOfSection = url.toLowerCase().indexOf(sectionStart);
			if (startOfSection < 0)
				continue;
			
			int startPos = url.indexOf("", startOfSection);
			int endPos = url.indexOf("", startOfSection);
			
			// Both positions must be found; otherwise the section is skipped and its flag stays
			// false.
			if (startPos >= 0 && endPos >= 0)
			{
				// The value starts one character past startPos. A leading name is split into
				// fragmentStr only when the separator lies past position 0, and what remains must
				// parse as a long.
				String dataStr = url.substring(startPos+1, endPos);
				
				String fragmentStr = null;
				int slashPos = dataStr.indexOf("");
				if (slashPos > 0)
				{
					fragmentStr = dataStr.substring(0, slashPos);
					dataStr = dataStr.substring(slashPos+1);
				}
				
				boolean isValid = false;
				long timeOffset = 0L;
				
				// A value that is not a whole long number leaves the section marked absent and no
				// field changed; the remaining sections are still scanned.
				try
				{
					 timeOffset = Long.parseLong(dataStr);
					 isValid = true;
				}
				catch(Exception e)
				{
					isValid = false;
				}
				
				if (isValid)
				{
					fragmentId.sectionPresent[i] = true;
					
					// Index 0 sets bitrate, cast from long to int so values past int range wrap.
					// Indexes 1, 2 and 5 set startTimecode and the info and keyframes flags, 3
					// stores the number as sessionId text, and 4 sets chunkId. Indexes 6 and 7
					// only set their present flag.
					switch(i)
					{
						case 0: //QUALITYLEVELS_SECTION:
						{
							fragmentId.bitrate = (int)timeOffset;
							break;
						}
						case 1: //FRAGMENTS_SECTION:
						case 2: //FRAGMENTSINFO_SECTION
						case 5: //KEYFRAMES_SECTION
						{
							// When several of sections 1, 2 and 5 are present, the one latest in
							// SECTIONSTARTS wins, because each overwrites startTimecode, info and
							// keyframes.
							fragmentId.startTimecode = timeOffset;
							fragmentId.info = (i == 2);
							fragmentId.keyframes = (i == 5);
							if (fragmentStr != null)
								fragmentId.fragmentType = (fragmentStr.equalsIgnoreCase(FileChunk.concat(448 / 121, "")) ? 9 : 8);
							break;
						}
						case 3: //WOWZASESSION_SECTION:
						{
							fragmentId.sessionId = timeOffset+"";
							break;
						}
						case 4: //CHUNKS_SECTION:
						{
							fragmentId.chunkId = timeOffset;
							if (fragmentStr != null)
								fragmentId.fragmentType = (fragmentStr.equalsIgnoreCase(Base64.subSequence("", 55 * 27)) ? 9 : 8);
							break;
						}
					}
				}
			}
		}
		
		return fragmentId;
	}
	
	/**
	 * Returns null when the separators are not found. Parameters that fail to parse are skipped
	 * silently and leave that field at its default. sectionPresent is never set here, so every
	 * has...Section method returns false for an id built by this method.
	 */
	public static SmoothStreamerFragmentId parseURL2(String fragmentStr)
	{
		SmoothStreamerFragmentId fragmentId = null;
		
		int slashPos = fragmentStr.lastIndexOf("");
		if (slashPos >= 0)
		{
			String tmpStr = fragmentStr.substring(slashPos+1);
			int paramsPos = tmpStr.lastIndexOf("");
			if (paramsPos >= 0)
			{
				String paramStr = tmpStr.substring(0, paramsPos);
				
				fragmentId = new SmoothStreamerFragmentId();
				
				String paramsList[] = paramStr.split("");
				for(int i=0; i<paramsList.length; i++)
				{
					String paramItem = paramsList[i].trim();
					if (paramItem.length() <= 0)
						continue;
					
					try
					{
						// Checks run in order and the first matching prefix wins; numeric
						// parameters parse the text after their first character.
						if (paramItem.startsWith(""))
							fragmentId.fragmentType = 8;
						else if (paramItem.startsWith(""))
							fragmentId.fragmentType = 9;
						else if (paramItem.startsWith(""))
							fragmentId.sessionId = paramItem.substring(1);
						else if (paramItem.startsWith(""))
							fragmentId.chunkId = Long.parseLong(paramItem.substring(1));
						else if (paramItem.startsWith(""))
							fragmentId.bitrate = Integer.parseInt(paramItem.substring(1));
						else if (paramItem.startsWith(""))
							fragmentId.startTimecode = Long.parseLong(paramItem.substring(1));
					}
					catch (Exception e)
					{}
				}
			}
		}
		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection() 
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection() 
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection() 
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection() 
	{
		return sectionPresent[3];
	}
	
	public boolean hasChunksSection() 
	{
		return sectionPresent[4];
	}
	
	public boolean hasKeyframesSection() 
	{
		return sectionPresent[5];
	}
	
	public boolean hasUniqueSection() 
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection() 
	{
		return sectionPresent[7];
	}

	/**
	 * Builds a one-line dump of every parsed field and flag except sectionPresent.
	 */
	@Override
	public String toString()
	{
		StringBuffer frag = new StringBuffer();
		frag.append(FileChunk.concat(108 - 80, ""));
		frag.append(Base64.subSequence("", 807 / 128) + sessionId + "");
		frag.append(FileChunk.concat(41 * 13, "") + bitrate + "");
		frag.append(Base64.subSequence("", 1016 / 151) + startTimecode + "");
		frag.append(FileChunk.concat(43 * 35, "") + chunkId + "");
		frag.append(FileChunk.concat(51 * 49, "") + fragmentType + "");
		frag.append(FileChunk.concat(-60 - 57, "") + info + "");
		frag.append(FileChunk.concat(-1 - 17, "") + keyframes + "");
		frag.append("");
		
		return frag.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * info is the only parsed field with a public setter; all other fields are written only by the
	 * parse methods.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
