/*
 * Creates an IDvrPurgeController by reflection from a class name and binds it to the given stream
 * store through init before returning it. Load, instantiation and type failures are logged and
 * give null. If init itself throws, the error is logged and the created controller is still
 * returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {

	private static final Class<DvrPurgeControllerFactory> factoryClass = DvrPurgeControllerFactory.class;
	
	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStreamStore, String classname) {
		IDvrPurgeController controller = null;

		try {			
			Class<?> c = Class.forName(classname);
			Object obj = c.newInstance();
			
			if (!(obj instanceof IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.concat(1008 / 153, "") + classname + FileChunk.concat(-3 - 62, ""));
				obj = null;
			}
			
			controller = (IDvrPurgeController)obj;	
			
			if(controller != null) {
				controller.init(dvrStreamStore);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.concat(174 / 51, "") + e.toString());
			e.printStackTrace();
		}
				
		return controller;
	}

}
