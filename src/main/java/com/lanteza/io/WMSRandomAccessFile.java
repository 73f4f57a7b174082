package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

// the server's random access file: a mode other than r, rw, rws or rwd opens the file read-write when it can be
// written (or does not exist yet), else read-only
public class WMSRandomAccessFile extends RandomAccessFile
{
	public WMSRandomAccessFile(String path, String mode) throws FileNotFoundException
	{
		this(new File(path), mode);
	}

	public WMSRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, toMode(file, mode));
	}

	/**
	 * This is static because it runs inside the super(...) argument, before the object exists.
	 */
	private static String toMode(File file, String mode)
	{
		// A null mode throws NullPointerException here.
		if (mode.equals("r") || mode.equals("rw") || mode.equals("rws") || mode.equals("rwd"))
			return mode;
		// A missing file gets rw, which RandomAccessFile creates. An existing read-only file gets
		// r, so writes through it throw IOException.
		return !file.exists() || file.canWrite() ? "rw" : "r";
	}
}
