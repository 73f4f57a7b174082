package com.lanteza.wms.client;

import java.util.Date;

/**
 * Told when a licence counter accepts, rejects or ends a licensed use, with the time as a Date and
 * a long.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long time);

	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejected, Date date, long time);

	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date date, long time);
}
