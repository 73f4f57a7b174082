package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// A missing store or manifest gives null, as an uncovered start does.
		if (store == null || store.getManifest() == null)
			return null;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	/**
	 * Returns the request with its start and end in dvr time, or null if the start
	 * is not covered by the time map.
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;
		// Only the start has to be covered; an uncovered end is handled below.
		if (timeMap == null || !timeMap.containsTime(request.getPlaylistStart(), request.getTimeScale()))
			return null;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		if (request.hasSpecifiedEnd())
		{
			long end = timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale());
			// An end outside the time map keeps the requested length: dvr start 1000 with a
			// requested length of 600 gives an end of 1600.
			if (end < 0)
				end = dvrRequest.getPlaylistStart() + (request.getPlaylistEnd() - request.getPlaylistStart());
			dvrRequest.setPlaylistEnd(end);
		}
		return dvrRequest;
	}
}
