package com.lanteza.wms.dvr;

/**
 * Bound to one stream manager through init; loads archived recordings on request.
 */
public interface IDvrRecordingsLoader
{
	public void loadArchivedRecordings();
	public void init(IDvrStreamManager dvrMgr);
}
