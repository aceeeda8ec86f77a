/*
 * Decodes a SeatStatus report and echoes its fields back as a SeatStatus_ACK serialized under id
 * 12001, which the dispatcher multicasts. run does nothing, so the reply is the only effect. The
 * constants name the status type values, but this class only copies statustype through and never
 * compares it with them.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class SeatStatusHandler extends clientBaseHandler
{
	/**
	 * Status codes carried in statustype; per the comments, 7 is sent to the target seat of a
	 * transfer and 8 confirms it.
	 */
	public static final int Login = 1;
	public static final int Logout = 2;
	public static final int Busy = 3;				//忙 当前接处警中
	public static final int Idle = 4;				//闲
	public static final int Pause = 5;				//就餐、暂离、休息时接入处警状态转为暫離
	public static final int Handle = 6;				//单击警情后，状态转为接警状态
	public static final int Transfer = 7;			//转移时，向目的座席发消息，目的坐席状态为“转移” msgid=7 seatname=转移坐席用户名 　确认状态为msgid=8
	public static final int Accept = 8;				//正在接警状态，转移警单确认报文

	private String slaver = "";
	private String seatname = "";
	private int statustype = 0;
	private String callLetter = "";
	private String alarmsn = "";
	
	public SeatStatusHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
	{
		super(basemsg,null);
	}
	
	public int decode()
	{
		try
		{
			AlarmArrayDataBuff.SeatStatus seatstatus = AlarmArrayDataBuff.SeatStatus.parseFrom(msgcontent);
			
			slaver = seatstatus.getSlaver();
			seatname = seatstatus.getSeatname();
			statustype = seatstatus.getStatustype();
			callLetter = seatstatus.getCallLetter();
			alarmsn = seatstatus.getAlarmsn();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		// On failure this is Decode_Error and every field keeps its empty default, because
		// parseFrom throws before any assignment.
		return retcode;		
	}

	public void run()
	{
		
	}
	
	/**
	 * Built even after a failed decode, in which case the echoed fields are the empty defaults and
	 * retcode carries Decode_Error.
	 */
	public byte[] response()
	{
		AlarmArrayDataBuff.SeatStatus_ACK.Builder seatstatusack = AlarmArrayDataBuff.SeatStatus_ACK.newBuilder();
		seatstatusack.setRetcode(retcode);
		seatstatusack.setRetmsg(retmsg);
		seatstatusack.setAlarmsn(alarmsn);
		seatstatusack.setCallLetter(callLetter);
		seatstatusack.setSlaver(slaver);
		seatstatusack.setStatustype(statustype);
		seatstatusack.setSeatname(seatname);
		return Serialize(12001,seatstatusack.build().toByteString());
	}

}
