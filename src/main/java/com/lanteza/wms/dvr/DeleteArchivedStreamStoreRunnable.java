/*
 * Task that deletes a DVR store's file system and reports the outcome. It calls deleteFileSystem
 * and logs error, info or warn according to whether that threw, succeeded or returned false. In
 * every case it ends by notifying the manager with the store, the file system and the success
 * flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable 
{
	
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	private IDvrStreamManager manager;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager manager, IDvrStreamStore streamStore, IDvrFileSystem fileSystem)	{
		this.manager = manager;
		this.fileSystem = fileSystem;
		this.store = streamStore;
	}

	@Override
	public void run() {		
		boolean success = false;
		try {
			// An exception counts as failure: success stays false, so the warn log follows the
			// error log and the manager is still notified.
			success = fileSystem.deleteFileSystem();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(					
					String.format(Base64.subSequence("",53 * 33), 
							Base64.subSequence("",638 / 113), 
							manager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if(success) {
			WMSLoggerFactory.getLogger(loggerClass).info(
				String.format(Base64.subSequence("",70 + 83), 
						Base64.subSequence("",-44 - 46), 
						manager.getContextStr(), fileSystem.getBasePath()));
		}else {
			
			WMSLoggerFactory.getLogger(loggerClass).warn(
				String.format(FileChunk.concat(29 * 7, ""), 
						Base64.subSequence("",-3 - -63), 
						manager.getContextStr(), fileSystem.getBasePath()));
		}
		
		manager.notifyDvrStreamStorageDeleted(store, fileSystem, success);	
	}	
}
