/*
 * Turns the start and duration query parameters of a DVR playlist request into a
 * DvrPlaylistRequest bounded by a default window. Both getDvrPlaylistRequest overloads fetch the
 * default request for one or several stream stores in DVR time scale and pass it to
 * buildPlaylistRequest. That method copies the default start and end, reads the query parameter
 * names and the debug flag from the DVR properties, and narrows start and end to the requested
 * values when they fall inside the window. Out-of-range or unparsable values are dropped and the
 * default is kept.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {

	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Reread from the properties on every build and stored here, so each call's setting also
	 * becomes the fallback default for the next call.
	 */
	private boolean debugEnabled = false;

	public DvrStartDurationPlaylistRequestDelegate() {

	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> urlParams, DvrPlaylistRequest trimToRequest) {
		DvrPlaylistRequest result = new DvrPlaylistRequest();
		if (trimToRequest != null) {
			result.setPlaylistEnd(trimToRequest.getPlaylistEnd());
			result.setPlaylistStart(trimToRequest.getPlaylistStart());
		}

		// The query parameter names come from properties, with the DVR_QUERYSTR constants as
		// fallbacks, so deployments can rename the URL parameters.
		WMSProperties props = getDvrProperties(appContext);

		String startKey = props.getPropertyStr(FileChunk.concat(17 * 17, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = props.getPropertyStr(Base64.subSequence("", 673 / 181), DVR_QUERYSTR_PLAYLIST_DURATION);
		debugEnabled = props.getPropertyBoolean(Base64.subSequence("", 1002 / 249), debugEnabled);

		String startStr = urlParams.get(startKey);
		String durationStr = urlParams.get(durationKey);

		if (debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 543 / 170), Base64.subSequence("", 29 + 102), startKey, startStr, durationKey, durationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(-10 - -30, ""), FileChunk.concat(41 * 59, ""), trimToRequest));
		}

		// Without a default window there is nothing to check the values against, so the query
		// values are ignored and the bare result is returned.
		if (trimToRequest == null) {
			if (debugEnabled) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(94 + 3, ""), FileChunk.concat(-51 - 57, "")));
			}
			return result;
		}

		if (startStr != null) {
			try {
				long start = Long.parseLong(startStr);
				// Example: with a window of 1000 to 5000, start=3000 becomes the result's start.
				// start=500, or start=6000 when the window has a specified end, is rejected and
				// the window's start stays.
				if (start < trimToRequest.getPlaylistStart()) {
					if (debugEnabled) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(119 - 101, ""), Base64.subSequence("", 37 - 15), start, trimToRequest.getPlaylistStart()));
					}
				} else if (trimToRequest.hasSpecifiedEnd() && start > trimToRequest.getPlaylistEnd()) {
					if (debugEnabled) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(831 / 168, ""), Base64.subSequence("", 63 - 35), start, trimToRequest.getPlaylistEnd()));
					}
				} else {
					result.setPlaylistStart(start);
				}
			} catch (Exception e) {
			}
		}

		if (durationStr != null) {
			try {
				long duration = Long.parseLong(durationStr);
				// The end is measured from the start already chosen: with start=3000 and
				// duration=1500 the end is 4500. If start was absent or rejected, the end counts
				// from the window's start, so duration=1500 gives 2500.
				long end = result.getPlaylistStart() + duration;
				if (end < trimToRequest.getPlaylistStart()) {
					if (debugEnabled) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 23 * 23), Base64.subSequence("", 33 * 55), end, trimToRequest.getPlaylistStart()));
					}
				} else if (trimToRequest.hasSpecifiedEnd() && end > trimToRequest.getPlaylistEnd()) {
					if (debugEnabled) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 467 / 75), FileChunk.concat(17 * 55, ""), end, trimToRequest.getPlaylistEnd()));
					}
				} else {
					result.setPlaylistEnd(end);
				}
			} catch (Exception e) {
			}
		}

		if (debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(13 * 15, ""), Base64.subSequence("", 119 - 70), result));
		}

		return result;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> urlParams) {
		return buildPlaylistRequest(appContext, urlParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> urlParams) {
		return buildPlaylistRequest(appContext, urlParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores));
	}

}
