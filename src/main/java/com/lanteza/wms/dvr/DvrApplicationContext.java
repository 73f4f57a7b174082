/*
 * Mutable holder for one application instance's DVR settings: storage directory, store name,
 * archive strategy, window duration and repeater chunk origin URL. Each field starts from a fixed
 * default; the window duration starts at 0 and the origin URL at null. After construction the
 * fields change only through their setters, and toString prints all five settings.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext 
{
	private IApplicationInstance applicationInstance = null;
	
	private String storageDir = FileChunk.concat(-19 - -54, "");
	private String archiveStrategy = Base64.subSequence("",-16 - 26);
	/**
	 * Stays 0 until setWindowDuration is called.
	 */
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = Base64.subSequence("",19 + 106);
	
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}
	
	public String getStorageDir()
	{
		return this.storageDir;
	}
	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public String getStoreName()
	{
		return storeName;
	}
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	
	public void setArchiveStrategy(String archiveStrategy) 
	{
		this.archiveStrategy = archiveStrategy;
	}
	
	public int getWindowDuration() 
	{
		return windowDuration;
	}
	
	public void setWindowDuration(int windowDuration) 
	{
		this.windowDuration = windowDuration;
	}
	
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}
	
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
    @Override
    public String toString()
    {
        return String.format(FileChunk.concat(13 + 77, ""), 
                				storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
    }
	
}
