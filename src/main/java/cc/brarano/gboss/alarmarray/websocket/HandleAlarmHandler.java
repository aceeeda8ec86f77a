/*
 * Handles a seat reporting the outcome of an alarm it handled. decode fills the callLetter, alarm
 * serial, handle code and optional message. run forwards this object to AlarmManager.HandleAlarm
 * only for code 0. response then acknowledges under id 10004 whatever the code was.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class HandleAlarmHandler extends clientBaseHandler{

	public String username = "";
	public String callLetter = "";
	public String alarmsn = "";
	/**
	 * Only 0 leads to any action in run, and any other value is just acknowledged.
	 */
	public int handlecode = 0;
	public String handlemsg = "";
	
	public HandleAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}
	
	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.HandleAlarm handlealarm = AlarmArrayDataBuff.HandleAlarm.parseFrom(msgcontent);
			username = handlealarm.getUsername();//应该与clientinfo中相同
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			callLetter = handlealarm.getCallLetter();
			handlecode = handlealarm.getHandlecode();
			// handlemsg stays "" when the optional text is absent.
			if(handlealarm.hasHandlemsg())
				handlemsg = handlealarm.getHandlemsg();
			alarmsn = handlealarm.getAlarmsn();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		if(handlecode==0)//0为已处理
			AlarmManager.alarmmanager.HandleAlarm(this);
	}

	@Override
	public byte[] response() {
		AlarmArrayDataBuff.HandleAlarm_ACK.Builder handleack = AlarmArrayDataBuff.HandleAlarm_ACK.newBuilder();
		handleack.setRetcode(retcode);
		handleack.setRetmsg(retmsg);
		// The reply names the connected seat from clientinfo instead of the decoded username.
		handleack.setUsername(((SeatClientInfo)clientinfo).username);
		handleack.setCallLetter(callLetter);
		handleack.setAlarmsn(alarmsn);
		return Serialize(10004,handleack.build().toByteString());
	}
}
