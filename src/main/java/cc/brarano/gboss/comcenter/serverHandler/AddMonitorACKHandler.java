/*
 * Reads the acknowledgement for an add-monitor request: decode parses the body and copies its
 * return code and message into the fields inherited from serverBaseHandler, and run does nothing
 * with them.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

public class AddMonitorACKHandler extends serverBaseHandler {

	public AddMonitorACKHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	// 解码
	@Override
	public int decode() {
		try {
			AddMonitor_ACK addmonitorack = AddMonitor_ACK
					.parseFrom(msgcontent);
			retcode = addmonitorack.getRetcode();
			retmsg = addmonitorack.getRetmsg();
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure replaces the code with Decode_Error, and that is what decode
			// returns.
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	// 处理
	@Override
	public void run() {
		
	}
}
