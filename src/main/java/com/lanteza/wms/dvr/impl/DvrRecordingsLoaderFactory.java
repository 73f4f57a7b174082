/*
 * Builds a DVR recordings loader by reflection from a class name, checks that the new object
 * implements IDvrRecordingsLoader, and initializes it with the given stream manager before
 * returning it. Any failure along the way is logged and the method returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className) {
		IDvrRecordingsLoader dvrRecordingsLoader = null;
		try {
			Object c = Class.forName(className).newInstance();
			// An object of the wrong type is logged and discarded here, so the cast below receives
			// null instead of throwing ClassCastException.
			if (!(c instanceof IDvrRecordingsLoader)) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(51 * 7, "") + className + FileChunk.concat(19 * 9, ""));
				c = null;
			}
			dvrRecordingsLoader = (IDvrRecordingsLoader) c;

			if (dvrRecordingsLoader != null) {
				dvrRecordingsLoader.init(dvrStreamManager);
			}

		} catch (Exception e) {
			// If init itself throws, the loader was already assigned, so it is still returned,
			// though not initialized.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", -61 - 26) + e.toString());
			e.printStackTrace();
		}

		return dvrRecordingsLoader;
	}
}
