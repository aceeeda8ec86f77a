/*
 * Handles the login reply. decode takes the return code, message and username from the body. run
 * stores the login state on the client handler and, only after a successful login, asks it to add
 * monitoring.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login_ACK;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 登录返回消息
public class LoginACKHandler extends serverBaseHandler {
	// 用户名（coms中用户的标识）
	protected String username = "";

	public LoginACKHandler(ComCenterBaseMessage basemsg, WebSocketClientHandler handler) {
		super(basemsg, handler);
	}

	@Override
	public int decode() {
		try {
			Login_ACK loginack = Login_ACK.parseFrom(msgcontent);
			retcode = loginack.getRetcode();
			retmsg = loginack.getRetmsg();
			username = loginack.getUsername();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	// 记录登录状态,登录成功后添加监控
	@Override
	public void run() {
		if (handler != null) {
			// Set on every reply, so a failed login turns islogined back to false.
			handler.islogined = (retcode == 0);
			if (handler.islogined) {
				// Monitoring is requested only after islogined has been set true.
				handler.AddMonitor();
			}
		}
	}

}
