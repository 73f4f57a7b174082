package com.lanteza.wms.mediacaster;

/**
 * Marks a media caster that pulls its stream over an RTMP net connection.
 */
public interface IMediaCasterNetConnection
{
}
