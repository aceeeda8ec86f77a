/*
 * Handles a forwarded unit login or logout event. decode reads the gateway id, the in-or-out flag
 * and the call letter from the body, and run increments the delivery counter shared with the other
 * forwarded-data handlers.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverUnitLoginOut;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 转发上下线
public class DeliverUnitLoginOutHandler extends serverBaseHandler {
	public int gatewayid = 0;
	/**
	 * Defaults to 1 and keeps that value when the message has no inorout field.
	 */
	public int inorout = 1;
	public String callLetter="";

	public DeliverUnitLoginOutHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	// 解码
	@Override
	public int decode() {
		try {
			DeliverUnitLoginOut unitloginout = DeliverUnitLoginOut.parseFrom(msgcontent);
			if (unitloginout.hasGatewayid()) {
				gatewayid = unitloginout.getGatewayid();
			}
			if (unitloginout.hasInorout()) {
				inorout = unitloginout.getInorout();
			}
			// Read without a presence check, so an unset call letter comes back as the protobuf
			// default rather than the initial empty string.
			callLetter = unitloginout.getCallLetter();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// Counted whether or not decode succeeded.
		StressTestDlg.delivercount.incrementAndGet();
	}
}
