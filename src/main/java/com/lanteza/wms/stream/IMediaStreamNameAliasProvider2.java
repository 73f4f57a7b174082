package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Adds overloads that tell which client, HTTP session, RTP session, packetizer or media caster
 * asked, so an alias can resolve differently for each requester.
 */
public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasFileName, IClient client);
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasFileName, IHTTPStreamerSession httpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasFileName, RTPSession rtpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasFileName, ILiveStreamPacketizer liveStreamPacketizer);
	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasFileName, IMediaCaster mediaCaster);
}
