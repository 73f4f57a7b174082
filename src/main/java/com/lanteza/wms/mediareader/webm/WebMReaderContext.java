package com.lanteza.wms.mediareader.webm;

/**
 * State of a WebM parse: the listener that hears its events.
 */
public class WebMReaderContext
{
	/**
	 * Defaults to the base listener, whose events do nothing, so a parse with no listener set
	 * still runs.
	 */
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
