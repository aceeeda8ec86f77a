/*
 * Handles a client request to stop monitoring some vehicles. decode parses the protobuf payload
 * into the call-letter list. run removes those vehicles from the shared client info. response
 * builds an acknowledgement from the client's monitor state. decode must run before run, because
 * run reads the list that decode fills.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import java.util.List;

public class RemoveMonitorHandler extends clientBaseHandler {

	public RemoveMonitorHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,
			CenterClientInfo info) {
		super(basemsg, info);
	}

	/**
	 * 要摘除的监控车辆列表
	 */
	private List<String> callletterlist;
	
	/**
	 * 信息类型列表
	 */
	protected List<Integer> infotypelist;

	@Override
	public int decode() {
		try {
			ComCenterDataBuff.RemoveMonitor removemonitor = ComCenterDataBuff.RemoveMonitor.parseFrom(msgcontent);
			callletterlist = removemonitor.getCallLettersList();
			infotypelist=removemonitor.getInfotypesList();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		clientinfo.RemoveMonitor(callletterlist);		
	}

	@Override
	public byte[] response() {
		ComCenterDataBuff.RemoveMonitor_ACK.Builder removemonitorack = ComCenterDataBuff.RemoveMonitor_ACK
				.newBuilder();
		removemonitorack.setRetcode(retcode);
		removemonitorack.setRetmsg(retmsg);
		// The acknowledgement lists the vehicles still monitored after removal, not the ones
		// removed. When HasAllUnit is true, the literal ALLUNIT marker is appended as an extra
		// entry.
		removemonitorack.addAllCallLetters(clientinfo.GetMonitorList());
		if(clientinfo.HasAllUnit())
		{
			removemonitorack.addCallLetters("ALLUNIT");
		}
		return this.Serialize(8012, removemonitorack.build().toByteString());
	}

}
