/*
 * Static file helpers: read a whole file into memory, turn stream names into file names, copy
 * files through channels, delete or walk a directory tree and rename a file to the first free
 * numbered name. Most helpers log errors instead of throwing; copyFile2 rethrows.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Returns null for a null or missing file or one larger than an int can index; after a read
     * error it returns whatever buffer was allocated.
     */
    public static byte[] fileToByteArray(File file)
    {
        // Open file
        RandomAccessFile rf = null;
        byte[] buffer = null;
        try
        {
        	if(file==null || !file.exists() ||  file.length() > Integer.MAX_VALUE)
        		return null;
        	
            rf = new RandomAccessFile(file, "");
            
            // Read in the bytes
            int len  = (int)file.length();

            buffer = new byte[len];
            
            rf.read(buffer);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.concat(35*53,"")+file+FileChunk.concat(61*17,"")+e.toString());
        }
        //Close file
        try
        {
        	if(rf != null)
        		rf.close();
        }catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.concat(17*7,"")+file+FileChunk.concat(1016/165,"")+e.toString());
        }

        return buffer;
    }

    //
    // Convert stream names into valid filenames on all operating systems
    //
    public static String streamNameToValidFilename(String streamName)
    {
		String outfile = "";
		String out = streamName;
		int streamNameLen = streamName.lastIndexOf("");
		
		// the leading part up to the separator is kept as is, only the rest is converted
		if(streamNameLen >= 0)
		{
			outfile = streamName.substring(0,streamNameLen+1);
			out=streamName.substring(streamNameLen+1);
		}

		return outfile + FileUtils.toValidFilename(out);

    }
    
    //
    // Convert strings into valid filename on all operating systems
    //
    public static String toValidFilename(String file)
    {
    	String out=file;
    	out=out.replace("", "");
    	out=out.replace("", "");
    	out=out.replace("", "");
    	out=out.replace("", "");
    	out=out.replace("", "");
    	out=out.replace("", "");
    	out=out.replace("", "");
    	out=out.replace("", "");

    	return out;
    }
    
    /**
     * Errors are logged, not thrown, so the caller cannot tell whether the copy completed.
     */
    public static void copyFile(File src, File dst)
    {
		try {

			FileChannel inC = new FileInputStream(src).getChannel();
			FileChannel outC = new FileOutputStream(dst).getChannel();
			
			long l = inC.size();
			while(true)
			{
				// Starts each transfer where the last one ended: for a 1000-byte file, 600 bytes
				// moved leaves l at 400, so the next transfer starts at 600; a transfer of 0 ends
				// the loop.
				long l2 = inC.transferTo(inC.size()-l, l, outC);
				if(l2==0)
					break;
				l-=l2;
				if(l>0)
					continue;
				break;
			}

			// Forces content and metadata to storage before closing.
			outC.force(true);
			inC.close();
			outC.close();

		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.concat(1330/207,"")+e.toString());
		}
    }

  /**
   * Unlike copyFile, passes I/O errors to the caller and closes both channels in finally.
   */
  public static void copyFile2(File src, File dst) throws IOException {
      FileChannel inChannel = new FileInputStream(src).getChannel();
      FileChannel outChannel = new FileOutputStream(dst).getChannel();
      try
      {
          long size = inChannel.size();
          long position = 0;
          while (position < size)
          {
             // transferFrom may move fewer bytes than asked, so position advances by each result
             // until it reaches size.
             position += outChannel.transferFrom(inChannel, position, size - position);
          }
      }
      catch (IOException e)
      {
          throw e;
      }
      finally
      {
          if (inChannel != null)
             inChannel.close();
          if (outChannel != null)
             outChannel.close();
      }
  }

   /**
    * Depth-first: empties each subdirectory before the path itself is deleted; the result reflects
    * only the final delete of path.
    */
   public static boolean deleteDirectory(File path)
   {
      if (path.exists())
      {
         File[] files = path.listFiles();
         for (int i = 0; i < files.length; i++)
         {
             if (files[i].isDirectory())
             {
                 deleteDirectory(files[i]);
             }
             else
             {
                 files[i].delete();
             }
         }
      }
      return (path.delete());
   }

    
   /**
    * Tries counter values 0, 1, 2… until the candidate name does not exist, renames the file to it
    * and returns that File; returns null if an exception occurs.
    */
   public static File versionFile(File file)
   {
	   File versionedFile=null;
	   try {
		   String basePath=file.getParent();
		   String baseFileName=file.getName();
		   String fileSuffix="";
		   int pos=baseFileName.lastIndexOf("");
		   if(pos>=0) {
			   fileSuffix=baseFileName.substring(pos);
			   baseFileName=baseFileName.substring(0, pos);
		   }
	   
		   int cnt=0;
		   String newName="";
		   File tmpFile;
		   while(true) {
			   newName=basePath+""+baseFileName+""+cnt+fileSuffix;
			   tmpFile=new File(newName);
			   if(!tmpFile.exists())
			   {
				   versionedFile=tmpFile;
				   file.renameTo(versionedFile);
				   break;
			   }
			   cnt++;
		   }
	   }catch(Exception e)
	   {
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.subSequence("", 572/134)+e.toString());
	   }
	   return versionedFile;
   }
   
   /**
    * Calls fileProc on the directory before its children (pre-order); a failure in the callback or
    * in one child's subtree is logged and the walk goes on with the rest.
    */
   public static void traverseDirectory(File directory, IFileProcess fileProc)
   {
	   try {
		   fileProc.onFile(directory);
	   }catch(Exception e){
		   WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.concat(57*57,"")+e.toString());
	   }
	   
	   if (directory.isDirectory())
	   {
		   String[] children=directory.list();
		   for (int i=0; i<children.length; i++)
		   {
			   try {
				   traverseDirectory(new File(directory, children[i]), fileProc);
			   }catch(Exception e)
			   {
				   WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.concat(29+65,"")+e.toString());
			   }
		   }
	   }
   }

}
