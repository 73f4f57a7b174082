package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A password file: one user a line, "username password", separated by white space.
 * Lines that are empty or start with '#' are skipped. A user without a password is
 * listed by name alone. The file is read again when it changes on disk.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private synchronized void reloadIfChanged()
	{
		// A change is detected by modification time and length. Both start at -1, so the first
		// call always loads. An edit that keeps both the same is not seen.
		if (file.lastModified() == lastModified && file.length() == lastLength)
			return;
		Map<String, String> newPasswords = new HashMap<String, String>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					// The line is split at the first run of white space, so a password may itself
					// contain spaces: "user1 two words" gives the password "two words".
					String[] parts = line.split("\\s+", 2);
					// For a duplicate user, the later line wins.
					newPasswords.put(parts[0], parts.length > 1 ? parts[1].trim() : null);
				}
			}
			finally
			{
				reader.close();
			}
			// The stamps are updated only after a complete read, so a failed read is tried again
			// on the next call.
			lastModified = file.lastModified();
			lastLength = file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.reload[" + file + "]: " + e.toString());
		}
		passwords = newPasswords;
	}

	/**
	 * Synchronized so that a reload and the lookup after it see the same map.
	 */
	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return passwords.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return passwords.containsKey(username);
	}

	public void setVHost(IVHost vhost)
	{
		// the users of a password file are the same for every virtual host
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		// the users of a password file are the same for every RTP session
	}
}
