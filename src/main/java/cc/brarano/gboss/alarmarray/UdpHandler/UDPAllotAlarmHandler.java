/*
 * Handles an alarm allotment sent over UDP to a named seat user on a named center. decode copies
 * the UDPAllotAlarm fields and keeps gpsinfo, alarmcount and append only when they are present.
 * run acts only on the center whose ComCenter.systemname equals slaver and that finds the user's
 * seat, and it queues an AllotAlarm with id 3002 for that seat. response then returns a
 * UDPAllotAlarm_ACK under 12003 naming this center. Where no seat was found it returns null, so
 * only the delivering center replies.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.ComCenter;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class UDPAllotAlarmHandler extends clientBaseHandler
{
	private String slaver;
	private String username;
	private String callLetter;
	private String alarmsn;
	private long alarmTime;
	private int alarmid;
	private String alarmname;
	private GBossDataBuff.GpsSimpleInfo gpsinfo;
	private int alarmcount;
	private boolean append;

	/**
	 * Set by run only when this center delivered the alarm; response treats a non-null value as
	 * the signal to acknowledge.
	 */
	private SeatClientInfo seat = null;
	
    public UDPAllotAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
    {
    	super(basemsg,null);
        slaver = "";
        username = "";
        callLetter = "";
        alarmsn = "";
        alarmTime = 0;
        alarmid = 0;
        alarmname = "";
        gpsinfo = null;
        alarmcount = 0;
        append = false;		
        this.seat = null;
    }
    
    public int decode()
	{
		try
		{
			AlarmArrayDataBuff.UDPAllotAlarm udpallot = AlarmArrayDataBuff.UDPAllotAlarm.parseFrom(msgcontent);
			
			slaver = udpallot.getSlaver();
			username = udpallot.getUsername();
			callLetter = udpallot.getCallLetter();
			alarmsn = udpallot.getAlarmsn();
			alarmTime = udpallot.getAlarmTime();
			alarmid = udpallot.getAlarmid();
			alarmname = udpallot.getAlarmname();
			if(udpallot.hasGpsinfo())
				gpsinfo = udpallot.getGpsinfo();
			if(udpallot.hasAlarmcount())
				alarmcount = udpallot.getAlarmcount();
			if(udpallot.hasAppend())
				append = udpallot.getAppend();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}

		// Returns 0 even after a decode failure; run checks retcode itself, so Decode_Error skips
		// delivery and leaves seat null, which suppresses the reply.
		return 0;		
	}

    public void run()
    {
		if(retcode == 0)
		{
			// Only the center named as slaver delivers the alarm and acknowledges it.
			this.seat = slaver.equals(ComCenter.systemname) ? AlarmManager.alarmmanager.FindSeat(username) : null;
			if(this.seat != null)
			{
				AlarmArrayDataBuff.AllotAlarm.Builder allot = AlarmArrayDataBuff.AllotAlarm.newBuilder();
				allot.setUsername(username);
				allot.setCallLetter(callLetter);
				allot.setAlarmsn(alarmsn);
				allot.setAlarmTime(alarmTime);
				allot.setAlarmid(alarmid);
				allot.setAlarmname(alarmname);
				// gpsinfo stays null unless the message carried it, and protobuf setters reject
				// null, so the call is skipped in that case.
				if(gpsinfo != null)
					allot.setGpsinfo(gpsinfo);
				// Defaults of 0 and false are sent when the incoming message lacked these fields.
				allot.setAlarmcount(alarmcount);
				allot.setAppend(append);
				ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsgbuilder = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
				basemsgbuilder.setId(3002);
	            basemsgbuilder.setContent(allot.build().toByteString());
	            //应该检测一下座席在线状态
	            seat.AppendSendMessage(basemsgbuilder.build());
			}
		}
    }
    
	public byte[] response()
	{
		if(this.seat != null)
		{
			AlarmArrayDataBuff.UDPAllotAlarm_ACK.Builder udpallotack = AlarmArrayDataBuff.UDPAllotAlarm_ACK.newBuilder();
			// A non-null seat means run took the success path, and the slaver field is filled with
			// this center's systemname, which equals the slaver that was received.
			udpallotack.setRetcode(retcode);
			udpallotack.setRetmsg(retmsg);
    		udpallotack.setSlaver(ComCenter.systemname);
    		udpallotack.setUsername(username);
    		udpallotack.setCallLetter(callLetter);
    		udpallotack.setAlarmsn(alarmsn);
			return Serialize(12003,udpallotack.build().toByteString());
		}
		return null;
	}
}
