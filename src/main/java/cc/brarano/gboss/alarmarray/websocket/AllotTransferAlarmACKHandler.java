/*
 * Handles a seat's acknowledgement of an alarm allotted to it through a transfer. decode copies
 * the AllotTransferAlarm_ACK fields into public members, including the original holder in
 * srcusername. run then hands this object to AlarmManager.AllotTransferAlarmACK. No reply is
 * produced.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class AllotTransferAlarmACKHandler extends clientBaseHandler{
	public String username = "";
	public String callLetter = "";
	public String alarmsn = "";
	/**
	 * Taken as sent, because unlike username it is never replaced from the connection.
	 */
	public String srcusername = "";
	public AllotTransferAlarmACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}

	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.AllotTransferAlarm_ACK alloctransack = AlarmArrayDataBuff.AllotTransferAlarm_ACK.parseFrom(msgcontent);
			retcode = alloctransack.getRetcode();
			if(alloctransack.hasRetmsg())
				retmsg = alloctransack.getRetmsg();
			username = alloctransack.getUsername();//应该与clientinfo中相同
			// The attached seat's username wins over the value in the message.
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			callLetter = alloctransack.getCallLetter();
			alarmsn = alloctransack.getAlarmsn();
			srcusername = alloctransack.getSrcusername();

		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		// Returns the acknowledgement's own retcode on success, or Decode_Error when parsing
		// threw.
		return retcode;
	}

	@Override
	public void run() {
		// Depends on decode having run first, since the manager gets this handler with its decoded
		// fields.
		AlarmManager.alarmmanager.AllotTransferAlarmACK(this);
	}

	@Override
	public byte[] response() {
		return null;
	}
}
