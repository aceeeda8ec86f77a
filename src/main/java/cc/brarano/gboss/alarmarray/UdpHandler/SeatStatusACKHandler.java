/*
 * Decodes an AllotAlarm_ACK payload into a return code, message, username, call letter and alarm
 * serial number. run has no effect and response always returns null, so nothing is multicast.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class SeatStatusACKHandler extends clientBaseHandler
{
	private String username = "";
	private String callLetter = "";
	private String alarmsn = "";
	
	public SeatStatusACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
	{
		super(basemsg,null);
	}
	
	public int decode()
	{
		try
		{
			AlarmArrayDataBuff.AllotAlarm_ACK allocack = AlarmArrayDataBuff.AllotAlarm_ACK.parseFrom(msgcontent);
			
			retcode = allocack.getRetcode();
			if(allocack.hasRetmsg()) retmsg = allocack.getRetmsg();
			username = allocack.getUsername();
			// This check runs only when Java assertions are enabled.
			assert(username.equals(((SeatClientInfo)clientinfo).username));
			callLetter = allocack.getCallLetter();
			alarmsn = allocack.getAlarmsn();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}

		// Returns 0 even after a decode error, so the dispatcher still calls run; the Decode_Error
		// left in retcode then fails run's check.
		return 0;		
	}

	public void run()
	{
		if(retcode == 0)
		{
			//可以执行某些后重操作
		}
	}	
	public byte[] response()
	{
		return null;
	}
}
