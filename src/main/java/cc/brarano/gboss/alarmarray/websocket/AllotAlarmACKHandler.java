/*
 * Handles a seat's acknowledgement of an allotted alarm. decode parses an AllotAlarm_ACK from the
 * message body into public fields, and run then passes the whole handler to
 * AlarmManager.AllotAlarmACK. response produces no bytes, so nothing is sent back to the seat.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class AllotAlarmACKHandler extends clientBaseHandler{
	public String username = "";
	public String callLetter = "";
	public String alarmsn = "";
	
	public AllotAlarmACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}

	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.AllotAlarm_ACK allocack = AlarmArrayDataBuff.AllotAlarm_ACK.parseFrom(msgcontent);
			retcode = allocack.getRetcode();
			if(allocack.hasRetmsg())
				retmsg = allocack.getRetmsg();
			username = allocack.getUsername();//应该与clientinfo中相同
			// When a connection is attached, the connected seat's own username replaces the one
			// carried in the message.
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			callLetter = allocack.getCallLetter();
			alarmsn = allocack.getAlarmsn();
		} catch (Exception e) {
			e.printStackTrace();
			// On a parse failure, the string fields keep whichever values were set before the
			// exception, "" by default.
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return 0;
	}

	@Override
	public void run() {
		// This should run after decode, because the manager receives this object and the fields
		// are still empty defaults until decode fills them.
		AlarmManager.alarmmanager.AllotAlarmACK(this);
	}

	@Override
	public byte[] response() {
		return null;
	}
}
