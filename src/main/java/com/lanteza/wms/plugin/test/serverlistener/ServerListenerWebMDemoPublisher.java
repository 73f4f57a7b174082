package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Demo server listener that publishes a stream; the transcoder's overlay utilities log under its name.
 */
public class ServerListenerWebMDemoPublisher
{
}
