/*
 * Handles a forwarded short message. decode reads the gateway id, gateway type and message record
 * from the body, and run only increments the delivery counter on StressTestDlg shared with the
 * other forwarded-data handlers.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverSMS;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.ShortMessage;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 转发短信
public class DeliverSMSHandler extends serverBaseHandler {
	public int gatewayid = 0;
	public int gatewaytype = 0;
	public ShortMessage msg=null;

	public DeliverSMSHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	// 解码
	@Override
	public int decode() {
		try {
			DeliverSMS deliversms = DeliverSMS.parseFrom(msgcontent);
			// Gateway fields missing from the message keep their defaults of 0.
			if (deliversms.hasGatewayid()) {
				gatewayid = deliversms.getGatewayid();
			}
			if (deliversms.hasGatewaytype()) {
				gatewaytype = deliversms.getGatewaytype();
			}
			msg = deliversms.getMsg();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// Each received message is counted, including one whose body failed to decode.
		StressTestDlg.delivercount.incrementAndGet();
	}
}
