/*
 * Builds an IDvrFileSystem by reflection from a class name and initializes it with the application
 * instance, root path and path prefix; every failure is logged and reaches the caller only as a
 * null return.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory {

	private static final Class<DvrFileSystemFactory> ownerClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClass, String rootPath, String pathPrefix) {
		IDvrFileSystem instance = null;
		try {
			Class<?> instanceClass = Class.forName(fileSystemClass);
			// The class needs an accessible no-argument constructor; otherwise the exception lands
			// in the catch below and null is returned.
			Object ob = instanceClass.newInstance();		
			if(ob instanceof IDvrFileSystem == false) {
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence("", 624 / 104) + fileSystemClass + FileChunk.concat(35 - -4, ""));
				ob = null;
			}
			instance = (IDvrFileSystem)ob;
			if(instance != null)
				instance.init(appInstance, rootPath, pathPrefix);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence("", 82 + 115) + e.toString());
			e.printStackTrace();
		}
		return instance;
	}
	
}
