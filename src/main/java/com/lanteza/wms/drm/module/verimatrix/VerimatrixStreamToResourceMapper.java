/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. Each line is
 * split at the first delimiter into a stream name and a list of name/value items. Each lookup
 * compares the file's modification time and size with those stored by the last successful load,
 * and reloads when either differs. A load builds a new map on the side and swaps it in under lock
 * only if reading completed, so a missing or unreadable file leaves the previous map in place.
 * setMapPath and setDelimiter must be called before init, which loads at once.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * The file's time and size as of the last successful load; both are -1 until a load succeeds.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
	{
	}
    
	/**
	 * One parsed line; -1 marks a resourceId, positionCount or type that was absent or not a
	 * number.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int type = -1;
	};
	
	/**
	 * Splits the value text into items, divides each item into a name and a value at a separator,
	 * and matches names case-insensitively against three keys that set resourceId, positionCount
	 * and type. Items without a separator are skipped. A value that Long.parseLong rejects becomes
	 * -1, and a repeated name keeps its last value. type is narrowed from long to int.
	 */
	public ResourceHolder parseResource(String line)
	{
		ResourceHolder holder = new ResourceHolder();
		
		line = line.trim();
		if (line.startsWith(""))
			line = line.substring(1);
		if (line.endsWith(""))
			line = line.substring(0,line.length()-1);
				
		String[] strings = line.split("");
		for(int i=0; i<strings.length; i++)
		{
			String item = strings[i].trim();
			if (item.length() <= 0)
				continue;
			
			int delimPosition = item.indexOf("");
			if (delimPosition < 0)
				continue;

			String name = item.substring(0, delimPosition).trim();
			String value = item.substring(delimPosition+1).trim();
			
			if (name.equalsIgnoreCase(FileChunk.concat(63 - -36, "")))
			{
				long longval = -1;
				try
				{
					longval = Long.parseLong(value);					
				}
				catch(Exception e) {}
				holder.resourceId = longval;
			}
			else if (name.equalsIgnoreCase(FileChunk.concat(88 - 86, "")))
			{
				long longval = -1;
				try
				{
					longval = Long.parseLong(value);					
				}
				catch(Exception e) {}
				holder.positionCount = longval;
			}
			else if (name.equalsIgnoreCase(FileChunk.concat(109 + 18, "")))
			{
				long longval = -1;
				try
				{
					longval = Long.parseLong(value);					
				}
				catch(Exception e) {}
				
				holder.type = (int)longval;
			}				
		}
		
		return holder;
	}
	
	public void loadMapFile()
	{
		BufferedReader reader = null;
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
		long tempDate = -1;
		long tempSize = -1;
		boolean importedMap = false;
		
		try
		{
			File file = new File(mapPath);
			
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence("", 25 * 43)+mapPath+FileChunk.concat(98 + 39, ""));
			}
			else
			{
				reader = new BufferedReader(new FileReader(file));
		
				String line = null;
				
				while ((line = reader.readLine()) != null)
				{			
					String streamItem = null;
					String stream = null;
				
					line = line.trim();
		
					if (line.startsWith("") || line.length() == 0)
						continue;
							
					// The stream name is the text before the first delimiter and the value starts
					// one character after it, so delimiter is expected to be a single character.
					// Lines without a delimiter are skipped.
					int pos = line.indexOf(delimiter);
					if (pos >= 0)
					{
						streamItem = line.substring(0, pos).trim();
						stream = line.substring(pos+1).trim();
					}
					
					if (streamItem != null && stream != null)
					{	
						ResourceHolder holder = parseResource(stream);
						holder.streamName = streamItem;
						
						// An entry needs a positive resource id. When two lines name the same
						// stream, the later line wins.
						if (holder.resourceId > 0)
							tempMap.put(streamItem, holder);
						else
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence("", 1207 / 173)+streamItem);
					}
				}
				
				// Closing here means the file's time, size and importedMap are set only after a
				// full read; the close below covers the exception path.
				reader.close();
				reader = null;
		
				tempDate = file.lastModified();
				tempSize = file.length();
				importedMap = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.concat(63 - 17, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (reader != null)
				reader.close();
			
			reader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence("", 15 * 5)+e.toString());
		}

		if (importedMap)
		{
			int count = 0;
			
			synchronized(lock)
			{
				map.clear();
				map.putAll(tempMap);
				
				// If lastModified reports 0, the previous time and size are kept.
				if (tempDate > 0)
				{
					mapFileLastModDate = tempDate;
					mapFileLastSize = tempSize;
				}
				
				count = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.subSequence("", 7 * 31) + count);			
		}
	}
		
	/**
	 * If the file's time or size cannot be read, it stays at -1, so a deleted file reports no
	 * change and the old map stays in use. For example, after loading a file of size 50, rewriting
	 * it to size 60 returns true even if the time is unchanged.
	 */
	public boolean mapFileChanged()
	{
		long changes = -1;
		long filesize = -1;
		
		try
		{
			File file = new File(mapPath);

			if (file.exists())
			{
				changes = file.lastModified();
				filesize = file.length();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(FileChunk.concat(-35 - -4, "") + e.toString());
		}

		if (changes > 0 && changes != mapFileLastModDate)
			return true;
		
		if (filesize > 0 && filesize != mapFileLastSize)
			return true;
		
		return false;
	}
	
	/**
	 * Loads the map right away, so mapPath must already be set.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();		
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer hlsStreamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * Reloads first when the file has changed. loadMapFile holds lock only for the swap, so
	 * concurrent callers may each reload. Returns a new object on each call, or null for an
	 * unmapped name. positionCount and type keep their -1 defaults when the file gave none.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
		{
			loadMapFile();
		}
		
		ResourceHolder mapEntry = null;
		synchronized(lock)
		{
			mapEntry = map.get(streamName);
		}
		
		if (mapEntry != null)
		{
			VerimatrixResourceToStream item = new VerimatrixResourceToStream();
			item.streamName = mapEntry.streamName;
			item.id = mapEntry.resourceId;

			if (mapEntry.positionCount >= 0)
				item.positionCount = mapEntry.positionCount;			
			
			if (mapEntry.type >= 0)
				item.type = mapEntry.type;			
			
			return item;
		}
		
		return null;
	}
}
