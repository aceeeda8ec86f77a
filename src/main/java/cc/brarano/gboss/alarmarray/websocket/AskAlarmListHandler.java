/*
 * Answers a seat's request for the current alarm list. decode reads the requester and the onlyself
 * flag. run does nothing, so the lookup happens inside response: it asks AlarmManager for the
 * alarms and serializes each one into an AskAlarmList_ACK. The retcode and retmsg from decode are
 * echoed back in that reply.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmInfo;
import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

import java.util.ArrayList;

public class AskAlarmListHandler extends clientBaseHandler{
	private String username = "";
	/**
	 * Defaults to true and stays true when the request omits the optional field, so an empty
	 * request asks for the caller's own alarms only.
	 */
	private boolean onlyself = true;
	public AskAlarmListHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}
	
	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.AskAlarmList askalarm = AlarmArrayDataBuff.AskAlarmList.parseFrom(msgcontent);
			username = askalarm.getUsername();//应该与clientinfo中相同
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			// hasOnlyself separates "not sent" from an explicit false, which is the only way to
			// widen the list.
			if(askalarm.hasOnlyself()) onlyself = askalarm.getOnlyself();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		
	}

	@Override
	public byte[] response() {
		AlarmArrayDataBuff.AskAlarmList_ACK.Builder ack = AlarmArrayDataBuff.AskAlarmList_ACK.newBuilder();
		ack.setRetcode(retcode);
		ack.setRetmsg(retmsg);
		if(retcode == 0){
			// The manager is queried only when decode succeeded; a decode error returns just the
			// code and message with no alarms.
			ArrayList<AlarmInfo> alarmlist = AlarmManager.alarmmanager.AskAlarmList(username,onlyself);
			for(AlarmInfo alarm:alarmlist){
				AlarmArrayDataBuff.AskAlarmList_ACK.AlarmBaseInfo.Builder base = ack.addAlarmsBuilder();
				base.setCallLetter(alarm.callLetter);
				base.setAlarmTime(alarm.alarmtime);
				base.setAlarmid(alarm.alarmid);
				base.setAlarmname(alarm.alarmname);
				base.setStatus(alarm.getstatus());
				// An alarm with no seat assigned is sent without a seatname instead of failing.
				SeatClientInfo seat = alarm.getseat();
				if(seat !=null)
					base.setSeatname(seat.username);
			}
		}
		// The list reply is framed under id 10008.
		return Serialize(10008, ack.build().toByteString());
	}
}
