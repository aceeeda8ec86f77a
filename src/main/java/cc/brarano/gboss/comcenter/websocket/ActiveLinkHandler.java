/*
 * Handles a request that carries no payload: decode always reports 0, run does nothing, and the
 * reply is message 8003 with an empty body built by the inherited Serialize.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

import com.google.protobuf.ByteString;

public class ActiveLinkHandler extends clientBaseHandler {
	public ActiveLinkHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage requestmsg, CenterClientInfo clientinfo) {
		super(requestmsg, clientinfo);
	}

	@Override
	public int decode() {
		return 0;
	}

	@Override
	public void run() {

	}

	@Override
	public byte[] response() {
		return Serialize(8003, ByteString.EMPTY);
	}
}
