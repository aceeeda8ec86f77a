/*
 * Handles a received DeliverTravel message on the test-tool side. decode parses the gateway and
 * travel fields from msgcontent and returns retcode. run only bumps the stress test dialog's
 * delivery counter and does not use the decoded fields.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverTravel;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.TravelInfo;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 转发行程
public class DeliverTravelHandler extends serverBaseHandler {
	/**
	 * These stay 0 when the message lacks the optional field.
	 */
	public int gatewayid = 0;
	public int gatewaytype = 0;
	public TravelInfo travelinfo = null;

	public DeliverTravelHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	// 解码
	@Override
	public int decode() {
		try {
			DeliverTravel delivertravel = DeliverTravel.parseFrom(msgcontent);
			if (delivertravel.hasGatewayid()) {
				gatewayid = delivertravel.getGatewayid();
			}
			if (delivertravel.hasGatewaytype()) {
				gatewaytype = delivertravel.getGatewaytype();
			}
			travelinfo = delivertravel.getTravelinfo();
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure sets code 25 and a message. Otherwise decode returns whatever
			// retcode the base class already holds.
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// The count is atomic because many handlers may run on different threads at once.
		StressTestDlg.delivercount.incrementAndGet();
	}
}
