/*
 * Holds the result of a key request: key id, content key, checksum, license URL, three WRM header
 * values, a status code and an error text. The fields are public and also have getters and
 * setters, so callers may use either. isGood() decides whether the response can be used, and
 * toString() builds a one-line description of the values.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	
	public String licenseURL = null;
	
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Appends each value between text pieces from Base64.subSequence and FileChunk.concat, in this
	 * order: code, keyId, contentKey, keyChecksum, licenseURL, wrmDSID, the CID attribute and the
	 * DRMTYPE attribute; errorStr is left out. Null fields appear as "null" through string
	 * concatenation.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();

		s.append(Base64
				.subSequence(
						"",
						67 + 31));
		s.append(FileChunk
				.concat(
						1126 / 174,
						"")
						+ code
						+ Base64
								.subSequence(
										"",
										15 + 95));
		s.append(Base64
				.subSequence(
						"",
						856 / 237)
						+ keyId
						+ Base64.subSequence("",
								28 + 42));
		s.append(Base64.subSequence(
				"",
				17 * 19)
				+ contentKey
				+ FileChunk
						.concat(
								-16 - -32,
								""));
		s.append(Base64
				.subSequence(
						"",
						1277 / 232)
						+ keyChecksum
						+ Base64
								.subSequence(
										"",
										122 - 6));
		s.append(FileChunk
				.concat(
						29 - -23,
						"")
						+ licenseURL
						+ Base64.subSequence("",
								13 + 99));
		s.append(FileChunk
				.concat(
						18 - -25,
						"")
						+ wrmDSID
						+ Base64
								.subSequence(
										"",
										-49 - -16));
		
		s.append(Base64.subSequence("", 851 / 192) + wrmCustomAttrbitueCID + Base64.subSequence("", 212 / 60));
		s.append(FileChunk.concat(360 / 60, "") + wrmCustomAttrbitueDRMTYPE + "");

		s.append("");

		return s.toString();
	}
	
	/**
	 * Accepts only a 2xx code with keyId, contentKey, keyChecksum and licenseURL all non-null and
	 * non-empty; the WRM fields and errorStr are not checked. For example, code 204 with all four
	 * set gives true, code 302 gives false, and code 200 with licenseURL "" gives false.
	 */
	public boolean isGood()
	{
		if (code >= 200 && code < 300)
		{
			// The null checks come before the length() calls in the same && chain, so a null field
			// returns false instead of throwing.
			if (keyId != null && contentKey != null && keyChecksum != null && licenseURL != null && keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				return true;
			return false;
		}
		return false;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
