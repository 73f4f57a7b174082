package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

import org.junit.Test;

public class HTTPStreamerSessionsTest
{
	@Test
	public void keepsActiveSessionsAndExpiresIdleOnes()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions();
		String originId = sessions.httpOriginIdToSessionId("vhost/app/stream");
		// The same origin id always maps to the same session id, and a different one maps to a
		// different id.
		assertEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/stream"));
		assertNotEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/other"));

		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		session.setSessionId(sessions.getNextSessionId(null));
		session.setTimeoutSession(true);
		session.setSessionTimeout(1000);
		session.touch(10000);
		sessions.addSession(session);
		// The next id skips the one passed in.
		assertNotEquals(session.getSessionId(), sessions.getNextSessionId(session.getSessionId()));

		// The timeout is 1000 and the session was touched at 10000. At 10500, 500 idle is kept; at
		// 12000, 2000 idle is expired.
		sessions.doWatchdog(10500);
		assertSame(session, sessions.getSession(session.getSessionId()));

		sessions.doWatchdog(12000);
		assertNull(sessions.getSession(session.getSessionId()));
	}
}
