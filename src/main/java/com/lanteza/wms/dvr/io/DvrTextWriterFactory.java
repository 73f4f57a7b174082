/*
 * Instantiates an IDvrTextWriter from a class name and initializes it for one file of the given
 * file system and stream, returning null after logging when the class cannot be loaded, built or
 * has the wrong type.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {

	private static final Class<DvrTextWriterFactory> ownerClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String textWriterClass, IDvrFileSystem fileSystem, String fileName) {
		IDvrTextWriter instance = null;
		try {
			Class<?> instanceClass = Class.forName(textWriterClass);
			Object ob = instanceClass.newInstance();		
			if(ob instanceof IDvrTextWriter == false) {
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence("", 63 * 21) + textWriterClass + FileChunk.concat(7 * 63, ""));
				ob = null;
			}
			instance = (IDvrTextWriter)ob;
			// If init throws, instance is already assigned, so the catch logs the error and the
			// writer is still returned even though its initialization did not finish.
			if(instance != null)
				instance.init(appInstance, stream, fileSystem, fileName);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.concat(1093 / 242, "") + e.toString());
			e.printStackTrace();
		}
		return instance;
	}

}
