/*
 * Handles forwarded fault information. decode extracts the gateway id, gateway type and fault
 * record from the body, and run adds one to the delivery counter shared with the other
 * forwarded-data handlers.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverFault;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.FaultInfo;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 转发故障信息
public class DeliverFaultHandler extends serverBaseHandler{
	public int gatewayid = 0;
	public int gatewaytype = 0;
	public FaultInfo faultinfo;
	
	public DeliverFaultHandler(ComCenterBaseMessage basemsg, WebSocketClientHandler handler) {
		super(basemsg, handler);
	}
	

	@Override
	public int decode() {
		try {
			DeliverFault deliverfault = DeliverFault.parseFrom(msgcontent);
			// Absent gateway fields leave the defaults of 0 in place.
			if (deliverfault.hasGatewayid()) {
				gatewayid = deliverfault.getGatewayid();
			}
			if (deliverfault.hasGatewaytype()) {
				gatewaytype = deliverfault.getGatewaytype();
			}
			// For an unset field, the generated getter returns the message's default instance
			// rather than null.
			faultinfo = deliverfault.getFaultinfo();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}


	@Override
	public void run() {
		// Increments regardless of the decode result.
		StressTestDlg.delivercount.incrementAndGet();
	}

}
