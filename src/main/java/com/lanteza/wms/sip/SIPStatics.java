package com.lanteza.wms.sip;

import com.lanteza.wms.rtsp.RTSPStatics;

/**
 * SIP shares its status codes and reason phrases with RTSP (both follow HTTP/1.1): setStatus is RTSPStatics'.
 */
public class SIPStatics extends RTSPStatics
{
}
