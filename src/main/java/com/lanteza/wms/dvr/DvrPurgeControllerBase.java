package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController {

	
	@SuppressWarnings("unused")
	private static final Class<DvrPurgeControllerBase> loggerClass = DvrPurgeControllerBase.class;

	protected IDvrStreamStore store;

	// the portion of dvr time (in milliseconds) to keep, anything older should be purged
	protected int dvrWindowSize = 0;
	
	
	protected long currentDvrTime = -1;
	// dvr time of the last purge; we only purge again once the current time has changed
	protected long lastDvrTimePurgeOccurred = -1;
	
	
	protected long nextPurgeTime = -1;
	protected long lastPurgeTime = -1;
	
	
	public DvrPurgeControllerBase() {
	}
	
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		
		// window size from the store, in milliseconds
		dvrWindowSize = 1000 * store.getDvrStorageWindowSeconds();
	}

	
	public void setCurrentDvrTime(long currentTime)
	{
		this.currentDvrTime = currentTime; 

		recalculateNextDvrPurgeTime();

		if (isPurgingEnabled())
		{
			
			if (shouldPurge())
			{
				// save that we actually purged at this time.
				// so if we get called again, with no timecode update, we don't
				// actually purge again.
				setDvrTimePurgeOccurred(currentTime);
				
				DvrManifestEntryRangeGroup entries = determineEntriesToPurge(store.getManifest());
				if (entries == null || entries.isEmpty())
					return;
				
				purgeEntries(entries);
			}
		}
	}

	
	public long getCurrentTime()
	{
		return currentDvrTime;
	}
	
	
	private final void purgeEntries(DvrManifestEntryRangeGroup entries) {
		if (entries != null && !entries.isEmpty() && store != null)
		{
			IDvrStreamManager dvrStreamManager = store.getDvrManager();
			dvrStreamManager.purgeManifestEntries(store.getStreamName(), entries);
		}
	}

	/**
	 * Return the entries to purge, which is based on the current Dvr window time.  
	 * The default is to remove everything before the start of the dvr window.
	 */
	protected DvrManifestEntryRangeGroup determineEntriesToPurge(IDvrManifest manifest) 
	{
		if (manifest == null)
		{
			// no manifest, return an empty group
			return new DvrManifestEntryRangeGroup();
		}
		
		lastPurgeTime = nextPurgeTime;
		
		return manifest.getEntriesToPurge(lastPurgeTime);
	}

	
	public boolean isPurgingEnabled() {
		return dvrWindowSize > 0;
	}

	
	protected void recalculateNextDvrPurgeTime() {
		if (isPurgingEnabled())
			nextPurgeTime = currentDvrTime - dvrWindowSize; 
	}

	
	protected boolean shouldPurge() {
		boolean shouldPurge = isPurgingEnabled(); 
		
		if (shouldPurge)
		{
			shouldPurge = nextPurgeTime > 0;
		}
		
		if (shouldPurge)
		{
			shouldPurge = (lastDvrTimePurgeOccurred==-1 || Math.abs(currentDvrTime - lastDvrTimePurgeOccurred) > 0);
		}
		
		return shouldPurge;
	}

	
	
	public void setDvrTimePurgeOccurred(long timeWhenPurgeOccurred) {
		lastDvrTimePurgeOccurred = timeWhenPurgeOccurred;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
