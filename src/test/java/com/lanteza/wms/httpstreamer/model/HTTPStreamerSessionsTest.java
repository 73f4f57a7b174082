package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HTTPStreamerSessionsTest
{
	@Test
	public void keepsActiveSessionsAndExpiresIdleOnes()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions();
		String originId = sessions.httpOriginIdToSessionId("vhost/app/stream");
		assertEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/stream"));
		assertNotEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/other"));

		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		session.setSessionId(sessions.getNextSessionId(null));
		session.setTimeoutSession(true);
		session.setSessionTimeout(1000);
		session.touch(10000);
		sessions.addSession(session);
		assertNotEquals(session.getSessionId(), sessions.getNextSessionId(session.getSessionId()));

		sessions.doWatchdog(10500);
		assertSame(session, sessions.getSession(session.getSessionId()));

		sessions.doWatchdog(12000);
		assertNull(sessions.getSession(session.getSessionId()));
	}

	@Test
	public void buildsOneSmoothIndexAtATime() throws Exception
	{
		final AtomicInteger building = new AtomicInteger();
		final AtomicBoolean overlapped = new AtomicBoolean();
		InvocationHandler handler = (proxy, method, args) -> {
			if (method.getName().equals("getMediaReaderContentType"))
			{
				overlapped.compareAndSet(false, building.incrementAndGet() > 1);
				Thread.sleep(300);
				building.decrementAndGet();
			}
			if (method.getName().equals("getAppInstance"))
				return proxy;
			Class<?> type = method.getReturnType();
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		};
		final IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPStreamerApplicationContext.class, IApplicationInstance.class}, handler);
		final HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		Thread other = new Thread(() -> session.getIndex(session, appContext, "mp4", "sample.mp4", 0, -1));
		other.start();
		session.getIndex(session, appContext, "mp4", "sample.mp4", 0, -1);
		other.join();
		assertFalse(overlapped.get());
	}
}
