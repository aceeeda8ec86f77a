/*
 * Handles a forwarded operation record. decode copies the gateway id, gateway type and operation
 * data from the body into public fields, and run adds one to the delivery counter on StressTestDlg
 * that the other forwarded-data handlers also increment.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverOperateData;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.OperateData;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 转发 操作记录结构
public class DeliverOperateDataHandler extends serverBaseHandler{

	/**
	 * Stays 0 when the message carries no gateway id, because decode only assigns it when
	 * hasGatewayid is true.
	 */
	public int gatewayid = 0;
	public int gatewaytype = 0;
	public OperateData operatedata;
	public DeliverOperateDataHandler(ComCenterBaseMessage basemsg, WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	// 解码
	@Override
	public int decode() {
		try {
			DeliverOperateData deliveroperatedata = DeliverOperateData.parseFrom(msgcontent);
			// The same presence check guards the gateway type below.
			if (deliveroperatedata.hasGatewayid()) {
				gatewayid = deliveroperatedata.getGatewayid();
			}
			if (deliveroperatedata.hasGatewaytype()) {
				gatewaytype = deliveroperatedata.getGatewaytype();
			}
			// The record is taken from the data field of the message.
			operatedata = deliveroperatedata.getData();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// Counts the delivery without looking at retcode.
		StressTestDlg.delivercount.incrementAndGet();
	}

}
