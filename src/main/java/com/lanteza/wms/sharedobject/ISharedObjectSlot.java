package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * A named value in a shared object, with the version, operation and client of its last change.
 */
public interface ISharedObjectSlot
{
	public AMFData getData();

	public void setData(byte slotData[]);

	public void setData(AMFData slotData);

	public void setData(byte slotData[], AMFDataContextDeserialize context);

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);
}
