package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of one application instance (template name and the template and profile folders).
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;

	/**
	 * Defaults used until the setters change them. Both folder values end in a slash.
	 */
	private String templateName = "transrate.xml";
	private String templateDir = "transcoder/templates/";
	private String profileDir = "transcoder/profiles/";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
