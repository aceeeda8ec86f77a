/*
 * Handles a forwarded GPS position. decode fills the gateway id, gateway type and GPS record from
 * the body, and run counts the message in the delivery counter that StressTestDlg shares across
 * all forwarded-data handlers.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverGPS;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 转发GPS
public class DeliverGPSHandler extends serverBaseHandler {
	public int gatewayid = 0;
	public int gatewaytype = 0;
	public GpsInfo gpsinfo=null;

	public DeliverGPSHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	// 解码
	@Override
	public int decode() {
		try {
			DeliverGPS delivergps = DeliverGPS.parseFrom(msgcontent);
			// Copies each gateway field only when it is present, so a message without one leaves
			// 0.
			if (delivergps.hasGatewayid()) {
				gatewayid = delivergps.getGatewayid();
			}
			if (delivergps.hasGatewaytype()) {
				gatewaytype = delivergps.getGatewaytype();
			}
			gpsinfo = delivergps.getGpsinfo();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// Counted even when decode returned Decode_Error, since retcode is not checked here.
		StressTestDlg.delivercount.incrementAndGet();
	}
}
