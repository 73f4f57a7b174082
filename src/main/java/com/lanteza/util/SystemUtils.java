package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.US;
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces each ${name} by the map's value, else the system property, else the environment variable; unknown names stay
	public static String expandEnvironmentVariables(String str, Map map)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		Matcher matcher = VARIABLE.matcher(str);
		StringBuffer ret = new StringBuffer();
		while (matcher.find())
		{
			String name = matcher.group(1);
			Object value = map == null ? null : map.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// quoteReplacement keeps $ and \ in values from being read as group references. An
			// unknown name writes back its own ${name} text.
			matcher.appendReplacement(ret, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
		}
		matcher.appendTail(ret);
		return ret.toString();
	}

	// milliseconds since 1970 to a 64 bit NTP timestamp (seconds since 1900 . 32 bit fraction)
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// The millisecond remainder becomes a 32-bit binary fraction: 500 ms gives 0x80000000.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	// registers the Bouncy Castle provider when its library is on the class path
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// The provider is looked up under the name BC first, so it is added only once. The class
		// is loaded by name, so the library is only needed at run time. If it is absent, this
		// throws.
		if (Security.getProvider("BC") == null)
			Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
	}
}
