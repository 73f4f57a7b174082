/*
 * Creates a playlist request delegate by reflection from a class name, using its no-argument
 * constructor. It logs an error and returns null when the class cannot be loaded or instantiated,
 * or when the instance is not a DvrBasePlaylistRequestDelegate, so callers must handle null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {

	private static final Class<DvrPlaylistRequestDelegateFactory> factoryClass = DvrPlaylistRequestDelegateFactory.class;
	
	public static DvrBasePlaylistRequestDelegate createInstance(String playlistRequestDelegateClass) {
		DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = null;

		try {			
			Class<?> c = Class.forName(playlistRequestDelegateClass);
			Object obj = c.newInstance();
			
			if (!(obj instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(factoryClass).error(FileChunk.concat(149 / 41, "") + playlistRequestDelegateClass + FileChunk.concat(227 / 56, ""));
				obj = null;
			}
			
			dvrPlaylistRequestDelegate = (DvrBasePlaylistRequestDelegate)obj;	
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(Base64.subSequence("", 951 / 228) + e.toString());
		}
				
		return dvrPlaylistRequestDelegate;
	}

}
