/*
 * Handles a seat pausing an alarm. decode fills the callLetter, alarm serial and optional pause
 * text. run passes this object to AlarmManager.PauseAlarm. response then acknowledges under id
 * 10003, echoing the pause text on success.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class PauseAlarmHandler extends clientBaseHandler{
	public String username = "";
	public String callLetter = "";
	public String alarmsn = "";
	public String pausemsg = "";
	
	public PauseAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}

	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.PauseAlarm pausealarm = AlarmArrayDataBuff.PauseAlarm.parseFrom(msgcontent);
			username = pausealarm.getUsername();//应该与clientinfo中相同
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			callLetter = pausealarm.getCallLetter();
			alarmsn = pausealarm.getAlarmsn();
			// When the request has no text, pausemsg stays "", and a successful reply then carries
			// an empty retmsg.
			if(pausealarm.hasPausemsg())
				pausemsg = pausealarm.getPausemsg();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		AlarmManager.alarmmanager.PauseAlarm(this);
	}

	@Override
	public byte[] response() {
		AlarmArrayDataBuff.PauseAlarm_ACK.Builder pauseack = AlarmArrayDataBuff.PauseAlarm_ACK.newBuilder();
		pauseack.setRetcode(retcode);
		// On success the retmsg slot carries the seat's own pause text, for example "on the
		// phone", while on failure it carries the error text from decode.
		if(retcode == 0)
			pauseack.setRetmsg(pausemsg);
		else
			pauseack.setRetmsg(retmsg);
		// The username comes from the connection, not from the decoded request.
		pauseack.setUsername(((SeatClientInfo)clientinfo).username);
		pauseack.setCallLetter(callLetter);
		pauseack.setAlarmsn(alarmsn);
		return Serialize(10003, pauseack.build().toByteString());
	}
}
