package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

// tracks how much of one RTSP response has gone out
public class RTPResponseTracker extends ClientResponseTracker
{
}
