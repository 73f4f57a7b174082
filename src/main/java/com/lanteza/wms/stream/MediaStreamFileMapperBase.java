/*
 * Maps a media stream to a file under the application instance's stream storage path. getPath
 * turns the stream name into a path and can create the parent directories along the way. The read
 * lookup tries several file names and returns the first that exists as a file. The write lookup
 * always returns the path plus a dot and the extension. When no extension is passed in,
 * resolveExtension takes it from the vhost's reader definition for the stream's own extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String aFileExtension)
	{
		String fileExtension = aFileExtension;
		// A non-null extension passed in wins. Only null triggers the lookup, which uses the
		// lowercased stream extension as the key.
		if (fileExtension == null)	
		{
			String ext = stream.getExt().toLowerCase();
			MediaReaderItem mediaReaderItem = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext);
			fileExtension = mediaReaderItem.getFileExtension();
		}
		return fileExtension;
	}

	public String getPath(IMediaStream stream, String streamName, boolean bCreatePath)
	{
		// Backslashes become forward slashes first, so both separator styles are split the same
		// way below.
		String streamStoragePath = streamName.replace("\\", "/");
		String path = stream.getStreams().getAppInstance().getStreamStoragePath();
		
		// If this marker appears in the name, the whole name becomes one sanitised file name and
		// no subdirectories are made.
		if (streamStoragePath.indexOf(Base64.subSequence(">*)", 501 / 116)) >= 0)
		{
			path += File.separatorChar + FileUtils.toValidFilename(streamStoragePath);
		}	
		else
		{
			String[] arrStreamName = streamStoragePath.split(Base64.subSequence("", 476 / 126));
			for (int i = 0; i < arrStreamName.length; i++)
			{
				path += File.separatorChar + FileUtils.toValidFilename(arrStreamName[i]);

				// Every segment except the last is a directory. Each is created in order with
				// mkdir, so each parent exists before its child. A failure here is ignored.
				if (bCreatePath && i < arrStreamName.length - 1)
				{
					File dir = new File(path);
					if (!dir.exists())
					{
						try
						{
							dir.mkdir();
						}
						catch (Exception e) { }
					}
				}
			}
		}
		return path;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String streamName, String fileExtension, String queryString)
	{
		File streamFile = null;
		String path = getPath(stream, streamName, false);

		streamFile = new File(path);
		// The lookup stops at the first existing non-directory. For path ".../clip" and extension
		// "e", it tries ".../clip", then ".../clip.e", then ".../clipe".
		if (!streamFile.exists() || streamFile.isDirectory())
		{
			fileExtension = resolveExtension(stream, fileExtension);
	
			streamFile = new File(path + "." + fileExtension);	
			if (!streamFile.exists() || streamFile.isDirectory())
			{
				streamFile = new File(path + fileExtension);
				if (!streamFile.exists() || streamFile.isDirectory())
				{
					// When none of those exist, these two extensions still get a suffixed name;
					// other extensions fall back to the bare path. The returned file may not
					// exist.
					if (fileExtension.equalsIgnoreCase(Base64.subSequence("7>%", 31 * 15)) || fileExtension.equalsIgnoreCase(Base64.subSequence("", 982 / 200)))
					{
						// This check avoids a doubled suffix when the path already ends with
						// ".ext", ignoring case.
						if (path.toLowerCase().endsWith("." + fileExtension.toLowerCase()))
							streamFile = new File(path);
						else
							streamFile = new File(path + "." + fileExtension);
					}
					else
						streamFile = new File(path);
				}
			}
		}
		
		return streamFile;
	}
	
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String streamName, String fileExtension, String queryString)
	{
		// Passing true creates the parent directories. The file itself is not checked or created.
		String path = getPath(stream, streamName, true);

		fileExtension = resolveExtension(stream, fileExtension);
	
		return new File(path + "." + fileExtension);	
	}
}
