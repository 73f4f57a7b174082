package com.lanteza.wms.stream;

/**
 * Supplies the media lists (renditions) of an application instance in place of media list files; set on the
 * application instance with setMediaListProvider.
 */
public interface IMediaListProvider
{
}
