package com.lanteza.wms.client;

// the common type of the connection and licence counters; each counter keeps its own counts
public abstract class ConnectionCounterBase
{
}
