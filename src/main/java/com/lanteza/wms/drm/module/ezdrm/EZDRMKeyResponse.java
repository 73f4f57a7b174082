/*
 * Holds the outcome of one key request: the HTTP status in code and four strings that are filled
 * only from a 2xx reply whose body parses as XML, and otherwise left null. toString joins these
 * values with labelling text from helper calls for logging.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId = null;	
	public String contentKey = null;
    public String keyChecksum = null;
    public String licenseURL = null;
    /**
     * Stays 0 when no HTTP status was obtained.
     */
    public int code = 0;
    
    @Override
    public String toString()
    {
        // A null field prints as the text null, because string concatenation converts it.
        String outputStr;
        StringBuffer output = new StringBuffer();

        output.append(FileChunk.concat(33 + 90, ""));
        output.append(FileChunk.concat(17 - -33, "") + code + FileChunk.concat(37 - -21, ""));
        output.append(FileChunk.concat(294 / 68, "") + keyId + FileChunk.concat(-44 - -7, ""));
        output.append(Base64.subSequence("", -28 - -31) + contentKey + FileChunk.concat(61 - 30, ""));
        output.append(Base64.subSequence("", 26 - 6) + keyChecksum + FileChunk.concat(-15 - 53, ""));
        output.append(FileChunk.concat(13 * 61, "") + licenseURL + "");        
        output.append("");

        outputStr = output.toString();

        return outputStr;
    }     
}
