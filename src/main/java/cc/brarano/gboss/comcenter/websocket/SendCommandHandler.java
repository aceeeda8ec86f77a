/*
 * Decodes a client's command request and hands it on. decode fills the public fields from the
 * protobuf payload and logs the targets with a timestamp to standard output. run passes the whole
 * handler to the shared command manager and, when requested, adds the targets to this client's
 * monitor set. response returns null, so this handler builds no acknowledgement.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.command.CommandManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendCommandHandler extends clientBaseHandler {

	public SendCommandHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,
			CenterClientInfo info) {
		super(basemsg, info);
	}

	public String sn = "";
	public List<String> callletterlist = new ArrayList<String>();
	public List<String> params = new ArrayList<String>();
	public String ackProxy = "";
	public int cmdId = 0;
	public int channelId = 0;
	public boolean addmonitor = false;

	@Override
	public int decode() {
		try {
			ComCenterDataBuff.SendCommand sendcommand = ComCenterDataBuff.SendCommand.parseFrom(msgcontent);
			sn = sendcommand.getSn();
			// Copied into a new ArrayList so the handler holds its own mutable list, separate from
			// the parsed message.
			callletterlist = new ArrayList<String>(sendcommand.getCallLettersList());
			cmdId = sendcommand.getCmdId();
			params = sendcommand.getParamsList();
			// The optional fields keep their defaults (empty string, 0, false) when the message
			// omits them.
			if (sendcommand.hasAckProxy())
				ackProxy = sendcommand.getAckProxy();
			if (sendcommand.hasChannelId())
				channelId = sendcommand.getChannelId();
			if (sendcommand.hasAddmonitor())
				addmonitor = sendcommand.getAddmonitor();
			for (String callletter : callletterlist) {
				System.out.print(callletter + ", ");
			}
			SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.out.print("Send Command (" + sn + ", ");
			System.out.print(cmdId);
			System.out.println(")["+ sdf.format(new Date()) +"]");
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		try {
			// The command is queued before the monitor update. If either step throws, the failure
			// is reported through retcode and retmsg, using the decode-error code with a
			// command-failure message.
			CommandManager.commandmanager.AppendCommand(this);
			if (addmonitor)
				this.clientinfo.AddMonitor(this.callletterlist, null, false);
		} catch (Exception e) {
			e.printStackTrace();
			this.retcode = ResultCode.Decode_Error;
			this.retmsg = "命令执行失败";
		}
	}

	@Override
	public byte[] response() {
		return null;
	}

}
