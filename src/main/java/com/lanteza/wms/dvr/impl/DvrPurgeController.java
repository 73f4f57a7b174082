/*
 * Purge controller that adds only a diagnostic toString to the base class. It formats a fixed
 * prefix with the window size, the current DVR time, the DVR time of the last purge, and the last
 * and next purge times inherited from DvrPurgeControllerBase.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase {

	private static final Object headerPrefix = Base64.subSequence("", 5 * 57);
	
	@Override
	public void init(IDvrStreamStore dvrStreamStore) {
		super.init(dvrStreamStore);
	}
	
	@Override
	public String toString() {
		return String.format(Base64.subSequence("", 101 - 16), 
				headerPrefix, 
				super.dvrWindowSize,
				super.currentDvrTime,
				super.lastDvrTimePurgeOccurred,
				super.lastPurgeTime, 
				super.nextPurgeTime
				);
	}

}
