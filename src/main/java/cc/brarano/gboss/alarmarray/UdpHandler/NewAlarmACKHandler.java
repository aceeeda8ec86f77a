/*
 * Handles the acknowledgement of a new alarm. decode reads the NewAlarm_ACK payload into retcode,
 * retmsg and alarmsn, and run passes that serial number with id 4002 to RemoveMulticast. No
 * response is ever produced.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class NewAlarmACKHandler extends clientBaseHandler
{
	private String alarmsn = "";
	
	public NewAlarmACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
	{
		super(basemsg,null);
	}
	
	public int decode()
	{
		try
		{
			AlarmArrayDataBuff.NewAlarm_ACK newalarmack = AlarmArrayDataBuff.NewAlarm_ACK.parseFrom(msgcontent);
			
			retcode = newalarmack.getRetcode();
			if(newalarmack.hasRetmsg()) retmsg = newalarmack.getRetmsg();
			alarmsn = newalarmack.getAlarmsn();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();	
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}

		// On a decode failure this returns Decode_Error, so the dispatcher skips run and nothing
		// is removed.
		return retcode;		
	}

	public void run()
	{
		AlarmManager.alarmmanager.RemoveMulticast(alarmsn,4002);
	}	
	public byte[] response()
	{
		return null;
	}
}
