/*
 * Decodes a NewAlarm into public fields and passes the handler itself to AlarmManager.AppendAlarm.
 * response() always builds an ack, including after a decode failure, carrying the result code and
 * the alarm sn in use.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.alarmarray.AlarmInfo;
import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

/**
 * A new alarm (4002), raised by a client or multicast by another center to the master. It goes to
 * AlarmManager.AppendAlarm and is answered with a NewAlarm_ACK (12002).
 */
public class NewAlarmHandler extends clientBaseHandler {
	/**
	 * AppendAlarm receives the whole handler, and these public fields hold the decoded alarm.
	 */
	public int level = 0;
	public String callLetter = "";
	public String alarmsn = "";
	public long alarmtime = 0;
	public int alarmid = 0;
	public GBossDataBuff.GpsSimpleInfo gpsinfo = null;

	public NewAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo info) {
		super(basemsg, info);
	}

	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.NewAlarm newalarm = AlarmArrayDataBuff.NewAlarm.parseFrom(msgcontent);
			level = newalarm.getLevel();
			callLetter = newalarm.getCallLetter();
			alarmsn = newalarm.getAlarmsn();
			// 客户端上报的警情可以不带流水号
			if (alarmsn.isEmpty())
				alarmsn = AlarmInfo.NewAlarmSN();
			alarmtime = newalarm.getAlarmTime();
			alarmid = newalarm.getAlarmid();
			// A protobuf getter returns the default instance when the field is absent, so gpsinfo
			// is not null after a successful decode.
			gpsinfo = newalarm.getGpsinfo();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// A false return is reported as AppendAlarm_Error in the ack.
		if (!AlarmManager.alarmmanager.AppendAlarm(this)) {
			retcode = ResultCode.AppendAlarm_Error;
			retmsg = "添加报警失败";
		}
	}

	@Override
	public byte[] response() {
		AlarmArrayDataBuff.NewAlarm_ACK.Builder newalarmack = AlarmArrayDataBuff.NewAlarm_ACK.newBuilder();
		newalarmack.setRetcode(retcode);
		newalarmack.setRetmsg(retmsg);
		// When the request had no sn, this carries the one generated in decode(), which is how the
		// sender learns it. After a decode failure it may still be empty.
		newalarmack.setAlarmsn(alarmsn);
		return Serialize(12002, newalarmack.build().toByteString());
	}
}
