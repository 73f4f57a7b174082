/*
 * Extends the log4j Logger so that each log call first publishes structured fields (times, level,
 * status code, message, category, event, extra) as global values in WMSLoggerFactory. The server's
 * log notifier can then read and add to those values, the message is written, and a set of those
 * values is cleared again. Loggers are obtained through getLogger, which uses WMSLoggerFactory and
 * wraps any plain Logger found under the name, so it returns a WMSLogger either way. When a
 * delegate Logger is set, enablement checks and the actual write go to it instead of this logger's
 * own appenders. The info, warn, debug, error and fatal overloads all funnel into the
 * seven-argument log method.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger {

	/**
	 * Shared LoggerFactory passed to log4j, so names first created through getLogger come back as
	 * WMSLogger instances.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	
	/**
	 * When non-null, isEnabledFor and log forward to this logger. It is set only by the
	 * two-argument constructor.
	 */
	private Logger delegate = null;

    public static WMSLogger getLogger(String name) {
    	WMSLogger retval;

        Logger logger = Logger.getLogger(name, factory);
        // Log4j hands back the existing logger if the name was already registered without this
        // factory, and that logger may be a plain Logger. In that case a new WMSLogger is built
        // around it.
        if (logger instanceof WMSLogger)
        	retval = (WMSLogger)logger;
        else
        	retval = factory.forceNewLoggerInstance(name, logger);
        
        return retval;
    }

    public static WMSLogger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

	public WMSLogger(String name, Logger delegate) {
		// The name is prefixed with a fixed string before it reaches log4j.
		super(FileChunk.concat(21 * 11, "") + name);
		this.delegate = delegate;
	}
	
    public WMSLogger(String name) {
        super(name);
    }

	private final int toStatusCode(Level level)
	{
		// FATAL and ERROR map to 500 and every other level to 200. The comparison is by identity
		// against log4j's shared Level constants.
		int statusCode = 200;
		if (level == Level.FATAL || level == Level.ERROR)
			statusCode = 500;
		
		return statusCode;
	}
	
    /**
     * Must run before the notifier and the write, since both read the global values published
     * here.
     */
    private final void recordGlobalValues(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
        try {
        	// One Date feeds all three formats, so the formatted fields describe the same instant.
        	Date now = new Date();
        	
        	FastDateFormat firstFormat = FastDateFormat.getInstance(Base64.subSequence("", 59 * 19), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
   	    	FastDateFormat secondFormat = FastDateFormat.getInstance(FileChunk.concat(7 + 69, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
   	    	FastDateFormat thirdFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

        	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(723 / 125, ""), firstFormat.format(now));
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(51 * 21, ""), secondFormat.format(now));
        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 5 * 53), thirdFormat.format(now));

        	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(711 / 234, ""), level.toString());
        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 215 / 32), new Integer(statusCode));

        	// Null arguments leave their keys as they were instead of storing null.
        	if (message != null)
        		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(785 / 158, ""), message);
        	
        	if (category != null)
        		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(94 + 99, ""), category);
        	
        	if (event != null)
        		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 33 * 21), event);
        	
        	if (extra != null)
        	{
        		// The extra text is published under two keys.
        		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(69 - 42, ""), extra);
        		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1109 / 163), extra);
        	}
        	
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(59 + 21, ""));
        	
        	Thread currentThread = Thread.currentThread();
        	
        	// Worker threads refresh values from the category and stream, while any other thread
        	// asks the Server to update its duration instead.
        	if (currentThread instanceof VHostWorkerThread)
        	{
        		((VHostWorkerThread)currentThread).updateLoggingValues(category, stream);
        	}
        	else
        	{
        		Server.getInstance().updateLoggingDuration();
        	}
        		
        	if (stream != null)
        	{
        		stream.updateLoggingValues();
        		// Stream duration is updated only for one specific category, while
        		// updateLoggingValues runs for every non-null stream.
        		if (category.equals(FileChunk.concat(871 / 236, "")))
        			stream.updateLoggingDuration();
        	}
        	
        	// If that global value is still unset after the thread and stream updates, the Server
        	// update runs as a fallback.
        	if (WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(-50 - 51, "")) == null)
        		Server.getInstance().updateLoggingDuration();
        	
        } catch (Exception e) {
        	// Failures are printed to standard output with a stack trace and not rethrown, so the
        	// log call continues to the notifier and the write.
        	System.out.println(FileChunk.concat(9 * 51, "")+e.toString());
			e.printStackTrace();
        }
    }

    /**
     * Runs after the write. It clears the stream's logging values and removes seven global values
     * so they do not carry into the next entry.
     */
    private final void clearStateAfterLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
        try {
        	if (stream != null)
        		stream.clearLoggingValues();
        	
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(1696 / 250, ""));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 33 + 92));
        	
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(102 - 52, ""));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 55 * 27));
        	
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 3 + 22));
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-8 - 12, ""));
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(608 / 115, ""));
        	
        } catch (Exception e) {
        	System.out.println(Base64.subSequence("", 45 - -6)+e.toString());
			e.printStackTrace();
        }    	
    	
    }
    
    public boolean isWarnEnabled() {
        return this.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return this.isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled() {
        return this.isEnabledFor(Level.TRACE);
    }
    
    public boolean isDebugEnabled() {
        return this.isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return this.isEnabledFor(Level.INFO);
    }

    @Override
    public boolean isEnabledFor(final Priority logLevel) {
    	boolean retval = false;
    	if (delegate != null)
    		retval = delegate.isEnabledFor(logLevel);
    	else
    		retval = super.isEnabledFor(logLevel);
    	return retval;
    }
    
	/**
	 * Order matters here. Values are published first, then the notifier (for example
	 * LogNotifyCalculateIncremental, if installed) may read them and add its own, then the message
	 * is written while they are set, and finally they are cleared. A disabled level returns before
	 * any global value is touched.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
	
        if (!isEnabledFor(level))
            return;

        recordGlobalValues(level, message, stream, category, event, statusCode, extra);
        
 		if (Server.logNotifier != null)
 			Server.logNotifier.onLog(level, message, stream, category, event, statusCode, extra);
		
        if (delegate != null)
        	delegate.log(level, message);
        else
        	super.log(level, message);
        
        clearStateAfterLog(level, message, stream, category, event, statusCode, extra);
	}

	/**
	 * The status code follows the level via toStatusCode, and extra stays null.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String event) {
		int statusCode = toStatusCode(level);
		log(level, message, stream, category, event, statusCode, null);
	}

	public void log(Level level, String message, String category, String event) {
		int statusCode = toStatusCode(level);
		log(level, message, null, category, event, statusCode, null);
	}

	public void log(Level level, String message) {
		int statusCode = toStatusCode(level);
		// Without a category argument, a fixed default category and an empty event are used.
		log(level, message, null, Base64.subSequence("", -41 - 28), "", statusCode, null);
	}
	
	public void log(Level level, String message, IMediaStream stream) {
		int statusCode = toStatusCode(level);
		log(level, message, stream, Base64.subSequence("", 802 / 134), "", statusCode, null);
	}

	public void info(String message) {
		// The info, debug and warn helpers pass a fixed status of 200, and the error and fatal
		// helpers pass 500. The variants without a category use a fixed default category and an
		// empty event.
		log(Level.INFO, message, null, FileChunk.concat(4 + 34, ""), "", 200, null);
	}

	public void info(String message, IMediaStream stream) {
		log(Level.INFO, message, stream, FileChunk.concat(620 / 135, ""), "", 200, null);
	}

	public void info(String message, String category, String event) {
		log(Level.INFO, message, null, category, event, 200, null);
	}

	/**
	 * The caller's status code is passed through unchanged, even if it disagrees with the level.
	 */
	public void info(String message, String category, String event, int statusCode, String extra) {
		log(Level.INFO, message, null, category, event, statusCode, extra);
	}
	
	public void info(String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
		log(Level.INFO, message, stream, category, event, statusCode, extra);
	}

	/**
	 * Error helpers pass 500 unless the caller uses the overload that takes a status code.
	 */
	public void error(String message) {
		log(Level.ERROR, message, null, Base64.subSequence("", -44 + 54), "", 500, null);
	}

	public void error(String message, IMediaStream stream) {
		log(Level.ERROR, message, stream, FileChunk.concat(21 * 23, ""), "", 500, null);
	}

	public void error(String message, String category, String event) {
		log(Level.ERROR, message, null, category, event, 500, null);
	}

	public void error(String message, String category, String event, int statusCode, String extra) {
		log(Level.ERROR, message, null, category, event, statusCode, extra);
	}
	
	public void error(String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
		log(Level.ERROR, message, stream, category, event, statusCode, extra);
	}

	/**
	 * Fatal helpers follow the same pattern as the error helpers, with status 500.
	 */
	public void fatal(String message) {
		log(Level.FATAL, message, null, FileChunk.concat(620 / 175, ""), "", 500, null);
	}

	public void fatal(String message, IMediaStream stream) {
		log(Level.FATAL, message, stream, FileChunk.concat(120 - 53, ""), "", 500, null);
	}

	public void fatal(String message, String category, String event) {
		log(Level.FATAL, message, null, category, event, 500, null);
	}

	public void fatal(String message, String category, String event, int statusCode, String extra) {
		log(Level.FATAL, message, null, category, event, statusCode, extra);
	}
	
	public void fatal(String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
		log(Level.FATAL, message, stream, category, event, statusCode, extra);
	}

	/**
	 * Debug helpers pass 200, the same as info and warn.
	 */
	public void debug(String message) {
		log(Level.DEBUG, message, null, Base64.subSequence("", 28 + 71), "", 200, null);
	}

	public void debug(String message, IMediaStream stream) {
		log(Level.DEBUG, message, stream, Base64.subSequence("", -37 - 19), "", 200, null);
	}

	public void debug(String message, String category, String event) {
		log(Level.DEBUG, message, null, category, event, 200, null);
	}

	public void debug(String message, String category, String event, int statusCode, String extra) {
		log(Level.DEBUG, message, null, category, event, statusCode, extra);
	}

	public void debug(String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
		log(Level.DEBUG, message, stream, category, event, statusCode, extra);
	}
	
	/**
	 * Warn entries pass status 200, not the 500 used for error and fatal, matching toStatusCode
	 * for WARN.
	 */
	public void warn(String message) {
		log(Level.WARN, message, null, Base64.subSequence("", 24 + 23), "", 200, null);
	}

	public void warn(String message, IMediaStream stream) {
		log(Level.WARN, message, stream, FileChunk.concat(275 / 61, ""), "", 200, null);
	}

	public void warn(String message, String category, String event) {
		log(Level.WARN, message, null, category, event, 200, null);
	}

	public void warn(String message, String category, String event, int statusCode, String extra) {
		log(Level.WARN, message, null, category, event, statusCode, extra);
	}

	public void warn(String message, IMediaStream stream, String category, String event, int statusCode, String extra) {
		log(Level.WARN, message, stream, category, event, statusCode, extra);
	}
	
}
