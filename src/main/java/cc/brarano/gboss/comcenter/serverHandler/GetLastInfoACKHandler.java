/*
 * Handles the reply to a latest-information request: decode copies the return code and message
 * from the body, and run counts the reply as a success or an error on StressTestDlg.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo_ACK;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 接收消息
public class GetLastInfoACKHandler extends serverBaseHandler {

	public GetLastInfoACKHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}
	// 解码
	@Override
	public int decode() {
		try {
			GetLastInfo_ACK lastack = GetLastInfo_ACK.parseFrom(msgcontent);
			retcode = lastack.getRetcode();
			retmsg = lastack.getRetmsg();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	// 处理
	@Override
	public void run() {
		// A decode failure sets retcode to Decode_Error, so it lands in the error count.
		if(retcode==0){
			StressTestDlg.lastoktimes.incrementAndGet();
		}else{
			StressTestDlg.lasterrortimes.incrementAndGet();
		}
	}

}
