package com.lanteza.wms.media.mp4.fragment;

/**
 * Where the open atoms of a fragment being written start.
 */
public class MP4FragmentWriterContext
{
	int moofStart = -1;
	int trafStart = -1;
	int mdatStart = -1;
	int trunSampleSizePos = -1;
}
