/*
 * Holds per-application settings as five strings and two integers. Each starts from a field
 * default and is replaced by a value read from the application properties when the constructor
 * gets a non-null, non-empty property set. The application context argument is never read.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
    String liveTimeShiftUrl = FileChunk.concat(9, "");
	String recordedTimeShiftUrl = FileChunk.concat(-111, "");
	String stringSettingThree = FileChunk.concat(50, "");
	/**
	 * Integer division truncates these arguments, so 935/233 passes 4.
	 */
	String stringSettingFour = Base64.subSequence("",935/233);
	String stringSettingFive = Base64.subSequence("",2173);
	/**
	 * Defaults stay at 1000 and 50 unless the properties supply integers.
	 */
	int timeScale = 1000;
	int fragmentDurationTolerance = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties appProps, IHTTPStreamerApplicationContext appCtx)
	{   
		// application properties, when present, override the defaults above
		if(appProps != null && appProps.isEmpty() == false)
		{
			// Each lookup passes the field's current default as its second argument.
			stringSettingFour = appProps.getPropertyStr(Base64.subSequence("", 37), stringSettingFour);
			liveTimeShiftUrl = appProps.getPropertyStr(Base64.subSequence("",3021), liveTimeShiftUrl);
			recordedTimeShiftUrl = appProps.getPropertyStr(Base64.subSequence("",627/175), recordedTimeShiftUrl);
			stringSettingThree = appProps.getPropertyStr(FileChunk.concat(-69, ""), stringSettingThree);
			stringSettingFive = appProps.getPropertyStr(Base64.subSequence("",337/76), stringSettingFive);
			fragmentDurationTolerance = appProps.getPropertyInt(Base64.subSequence("", 2835), fragmentDurationTolerance);
			timeScale = appProps.getPropertyInt(FileChunk.concat(871/183, ""), timeScale);
			
		}
	}

}
