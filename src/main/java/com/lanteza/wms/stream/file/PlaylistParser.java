package com.lanteza.wms.stream.file;

/**
 * A playlist file parser, created by class name through PlaylistParserFactory.
 */
public interface PlaylistParser
{
}
