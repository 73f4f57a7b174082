/*
 * Maps a DVR stream's storage onto a directory tree. init fixes a base directory and a stream
 * directory beneath it, named after the stream. Container and file names are then resolved under
 * the stream directory, while stream-level checks and moves are resolved under the base directory.
 * init must run first, because streamDir stays null until then and several methods dereference it
 * directly. Failures come back as false return values, some with an error log, rather than as
 * exceptions.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	
	/**
	 * Only the debug and warning output below is gated by this flag; error messages are logged
	 * regardless of it.
	 */
	private boolean debugLogging = false;

    protected IApplicationInstance appInstance;
    /**
     * Root directory; each stream's directory, including the target of moveFileSystem, is a direct
     * child of it.
     */
    protected String basePath;
    /**
     * Holds the stream name passed to init; moveFileSystem renames the directory on disk but
     * leaves this field and streamDir as they were, so later calls still resolve against the old
     * path.
     */
    protected String streamContainer;
    /**
     * Every container and file path in this class is built under this directory.
     */
    protected File streamDir;

    
    public String getStreamContainer() 
    {
        return streamContainer;
    }

    /**
     * Initialize the dvr file system
     * 
     * @param appInstance
     *            The application context
     * @param basePath
     *            Base path for the file system
     * @param streamName
     *            Stream name of the content
     * 
     */
    public void init(IApplicationInstance appInstance, String basePath, String streamName)
    {
        this.appInstance = appInstance;
        this.basePath = basePath;
        this.streamContainer = streamName;
        // For example, basePath "/content" and streamName "cam1" give a stream directory of
        // /content/cam1.
        this.streamDir = getBasePathFile(streamName);
        
       	if (debugLogging)
       		WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", 184 / 34), FileChunk.concat(-11 + 96, ""), streamDir.getAbsolutePath()));			        
    }

    public boolean doesFileSystemExist()
    {
		// This only checks presence, so a regular file at that path also counts as existing.
		boolean exists = streamDir.exists();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", -3 - -41), Base64.subSequence("", 37 * 55), Boolean.valueOf(exists)));
    	
        return exists;
    }
    
    /**
     * If the stream dir does not exist, then create one. If it cannot be
     * created, answer false
     * 
     * @return true if the stream dir exists or could be created and is writable, otherwise false
     */
    public boolean createFileSystem()
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(63 + 111, ""), FileChunk.concat(17 * 55, ""), streamDir.getAbsolutePath()));

        if (!streamDir.exists())
        {
            // mkdirs also creates any missing parent directories, so a base path that does not
            // exist yet is created here too.
            if (!streamDir.mkdirs())
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 12 + 3), streamDir.getAbsolutePath()));
                return false;
            }
            else
            {
            	if (debugLogging)
            		WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(1235 / 197, ""), streamDir.getAbsolutePath()));
            }
        }
        // Reached both when the directory already existed and when it was just created, so an
        // existing read-only directory also fails here.
        if (!streamDir.canWrite())
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 51 * 33), streamDir.getAbsolutePath()));
            return false;
        }
        return true;
    }

    public boolean deleteFileSystem()
    {
        // The result of FileUtils.deleteDirectory is returned unchanged and only logged.
        boolean deleted=FileUtils.deleteDirectory(streamDir);

    	if (debugLogging)
    		WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(35 - -6, ""), FileChunk.concat(103 - 43, ""), Boolean.valueOf(deleted)));
			    	
        return deleted;
    }

    public boolean moveFileSystem(String newStreamName)
    {
   	    if (debugLogging)
    		WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(549 / 107, ""), 
    				Base64.subSequence("", 33 * 9), streamDir, newStreamName));
		
        // The target resolves under basePath, so the stream directory is renamed to a sibling
        // named newStreamName.
        File newStreamDir = getBasePathFile(newStreamName);

    	// File.renameTo reports failure through its return value rather than an exception, and
    	// whether it works across file systems depends on the platform.
    	boolean renamed = streamDir.renameTo(newStreamDir);
        if (!renamed)
        {
    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(-32 - 51, "")+newStreamDir);		                    	
        }
        return renamed;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String)
     */
    public boolean delete(String name)
    {
        // This stays false when the file is missing, so a missing file and a failed delete return
        // the same result.
        boolean deleted = false;
		
        if (debugLogging)
        	WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence("", 3 * 27)+name+"");
        
        // The name may hold a joined container and file path, as built by the two-argument
        // overload.
        File theFile = getContainerFile(name);
        if (theFile.exists())
        {
        	// File.delete removes a directory only when it is empty.
        	deleted = theFile.delete();
        }

        if (debugLogging)
        {
			if (!deleted)
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.concat(742 / 228, "")+theFile.getAbsolutePath()+Base64.subSequence("", 108 - 76));
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence("", 1029 / 244)+theFile.getAbsolutePath());
        }
        
        return deleted;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem#delete(java.lang.String, java.lang.String)
     */
    public boolean delete(String containerName, String name)
    {
    	// For example, ("seg", "a.ts") gives "seg" plus the separator plus "a.ts", while a null or
    	// empty container gives just "a.ts".
    	String path = joinPath(containerName, name);
		return delete(path);
    }

    
    public String[] listContainerArtifacts(String container)
    {
        File containerFile = getContainerFile(container);
        // File.list returns null when the container is missing or is not a directory, and that
        // null is passed straight to the caller.
        String[] artifactArr = containerFile.list();
        return artifactArr;
    }

    public String[] listContainers()
    {
        // listFiles returns null when streamDir is missing or unreadable; the null check then
        // yields an empty array.
        File[] fileArr = streamDir.listFiles();
        List<Object> dirList = new ArrayList<Object>();
        if (fileArr != null)
        {
            for(int i=0;i<fileArr.length;i++)
            {
                // Plain files are skipped, so only subdirectory names are returned.
                if (fileArr[i].isDirectory())
                {
                    dirList.add(fileArr[i].getName());
                }
            }
        }
        
        String[] containers = dirList.toArray(new String[dirList.size()]);
        return containers;
    }

    /**
     * Create a content container which is a sub-directory under the
     * stream directory.
     * 
     * @param container
     *            The container for the content
     * @return true if the container exists or was successfully created, otherwise false
     */
    public boolean createContainer(String container)
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(logClass).debug(FileChunk.concat(3 * 39, "")+container+"");

        File dir = getContainerFile(container);
        // An existing path counts as success even if it is a regular file rather than a directory.
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 51 - 26), dir.getAbsolutePath()));
                return false;
            }
            else
            {            	
            	if (debugLogging)
            		WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(125 - 97, ""), dir.getAbsolutePath()));
            }
        }
        return true;
    }

    public boolean rename(String oldName, String newName)
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence("", 34 + 12)+oldName+""+newName+"");

        File file = getContainerFile(oldName);

        // A missing source returns false without attempting the rename.
        if (!file.exists()) return false;

        // Both the old and the new name resolve under the stream directory, so this cannot move an
        // entry out of it.
        return file.renameTo(getContainerFile(newName));
    }

    /**
     * Does the specified container within the stream directory exist
     * 
     * @param containerName
     *            The containerName within the stream directory
     * @return true if the container exists, otherwise false
     */
    public boolean exists(String containerName)
    {
        // This is true for plain files as well as directories, which is what lets the two-argument
        // overload test files.
        boolean exists = getContainerFile(containerName).exists();
        
        if (debugLogging)
        	WMSLoggerFactory.getLogger(logClass).debug(FileChunk.concat(1265 / 236, "")+containerName+Base64.subSequence("", 5 - -7)+exists);
		
        return exists;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.io.IDvrFileSystem#exists(java.lang.String, java.lang.String)
     */
    public boolean exists(String containerName, String fileName)
    {
    	String path = joinPath(containerName, fileName);
        return exists(path);
    }
    
    public boolean doesStreamContainerExist(String streamName)
    {
        // This resolves under basePath, not streamDir, so it can check the directory of any
        // stream.
        File streamsContainerFile = getBasePathFile(streamName);
        return streamsContainerFile.exists();
    }

    public String getAbsolutePath(String fileName)
    {
        return getContainerFile(fileName).getAbsolutePath();
    }

    public String getBasePath()
    {
        // This returns the stream directory's path, not basePath.
        return this.streamDir.getAbsolutePath();
    }

    public long getSize(String fileName)
    {
        // File.length returns 0 for a missing file, so a zero result does not tell an empty file
        // from an absent one.
        return getContainerFile(fileName).length();
    }

    
    private final File getContainerFile(String fileName)
    {
    	return new File(streamDir, fileName);
    }
    
    private final File getBasePathFile(String fileName)
    {
    	return new File(basePath, fileName);
    }

    private final String joinPath(String path1, String path2) 
    {
    	// An empty first part is treated like null, but an empty second part is not: ("seg", "")
    	// gives "seg" followed by the separator.
    	if (path1 == null || "".equals(path1)) 
    	{
    	    return path2;
    	}
        if (path2 == null) 
    	{
    	    return path1;
    	}
        return path1 + separator + path2;
    }
    
    @Override
    public String toString()
    {
        // The formatted text carries the base path, the stream name and the absolute path of the
        // stream directory.
        return String.format(Base64.subSequence("", -61 - -35), basePath, streamContainer, streamDir.getAbsolutePath());
    }

}
