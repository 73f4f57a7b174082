/*
 * Copies each file a media writer finishes to a location built from a configured path pattern.
 * onAppStart registers the module as a media writer listener and reads its four settings from the
 * application properties, using the field values as defaults. onWriteComplete fills a map with the
 * vhost, application, instance and stream values, expands the pattern with it, and prepares the
 * target directory. It then versions or deletes any existing target, copies the file, and may
 * delete the source afterwards. When no pattern is configured, finished files are left where they
 * are.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless the property is set, and while it is null onWriteComplete does nothing.
	 */
	String outputPathPattern = null;
	String extensionOverride = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.subSequence("", 1251 / 180)+appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		outputPathPattern = props.getPropertyStr(Base64.subSequence("", 89 + 89), outputPathPattern);
		extensionOverride = props.getPropertyStr(Base64.subSequence("", 10 + 102), extensionOverride);
		// Each read passes the current field value as the default, so a missing property keeps the
		// initial setting, for example true here.
		versionExisting = props.getPropertyBoolean(Base64.subSequence("", 1316 / 242), versionExisting);
		deleteSource = props.getPropertyBoolean(FileChunk.concat(25 + 105, ""), deleteSource);
	}
	
	/**
	 * With no override, the stream's own extension is lowercased and looked up among the vhost's
	 * media reader definitions, and that definition's file extension is used.
	 */
	private final String resolveExtension(IMediaStream stream, String extensionOverride)
	{
		if(extensionOverride==null)
		{
			String writerExt = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(writerExt).getFileExtension();
		}
		
		return extensionOverride;
	}

	public void onWriteComplete(IMediaStream stream, File outFile)
	{
		if (outputPathPattern != null)
		{
			// The stream name is made into a valid file name because it becomes part of a file
			// path.
			String streamName = FileUtils.toValidFilename(stream.getName());
			String resExt = resolveExtension(stream, extensionOverride);
			
			// Holds the variable values that expandEnvironmentVariables substitutes into the
			// pattern.
			Map<String, String> envMap = new HashMap<String, String>();
			
			IApplicationInstance appInst = stream.getStreams().getAppInstance();
			IVHost appVHost = appInst.getVHost();
			
			envMap.put(FileChunk.concat(66 + 93, ""), appVHost.getName());
			envMap.put(FileChunk.concat(-9 - 54, ""), appVHost.getHomePath());
			envMap.put(FileChunk.concat(59 * 25, ""), appInst.getApplication().getName());
			envMap.put(Base64.subSequence("", 31 * 37), appInst.getName());
			envMap.put(FileChunk.concat(418 / 109, ""), streamName);
			
			String tmpPath = SystemUtils.expandEnvironmentVariables(outputPathPattern, envMap);
			
			// When the pattern lacks this marker, the expanded path is treated as a prefix and the
			// stream name and resolved extension are appended.
			if (outputPathPattern.indexOf(Base64.subSequence("", 299 / 90)) < 0)
			{
				tmpPath += "" + streamName + "" + resExt;
			}
				
			File outputFile = new File(tmpPath);
			
			getLogger().info(FileChunk.concat(22 + 22, "") + outFile + FileChunk.concat(26 - 18, "") + outputFile);
			
			try
			{
				// A failure here is only logged, and the copy below is still attempted.
				outputFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.subSequence("", 44 - 25) + outputFile + Base64.subSequence("", 69 + 23) + e.toString());
			}
			
			try
			{
				// An existing target is versioned or deleted according to versionExisting, which
				// clears the path before the copy.
				if(outputFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(outputFile);
					else
						outputFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.subSequence("", 41 * 11) + outputFile + FileChunk.concat(-19 - -25, "") + e.toString());
			}
			
			// The source is deleted only if the copy did not throw, so a failed copy never loses
			// the recording.
			boolean copied = false;
			try
			{
				FileUtils.copyFile2(outFile, outputFile);
				copied = true;
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.concat(1363 / 204, "") + outputFile + Base64.subSequence("", 57 * 5) + e.toString());
			}
			
			try
			{
				if (deleteSource && copied)
				{
					outFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.subSequence("", 499 / 150) + outputFile + Base64.subSequence("", 49 * 57) + e.toString());
			}
		}
	}

	/**
	 * Left empty because the interface requires it and this module does not touch metadata.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
	}
	
}
