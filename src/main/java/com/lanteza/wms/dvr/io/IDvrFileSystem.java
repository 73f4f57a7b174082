package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Separates names within the file system; it is the same on every platform.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamName);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public String getBasePath();
	/**
	 * Turns a name relative to the base path into the path that the text reader and writer open as
	 * a File.
	 */
	public String getAbsolutePath(String fileName);
	public boolean rename(String oldName, String newName);
	public boolean exists(String containerName);
	public boolean exists(String containerName, String fileName);
	public boolean doesStreamContainerExist(String streamName);
	public boolean createContainer(String container);
	public boolean delete(String name);
	public boolean delete(String containerName, String name);
	public long getSize(String fileName);
	public String[] listContainerArtifacts(String container);
	public String[] listContainers();
}
