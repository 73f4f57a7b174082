package com.lanteza.util;

// told where a control message for a stream starts and ends in the output
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int controlType, Object data);
}
