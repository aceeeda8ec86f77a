/*
 * Reuses HandleAlarmHandler's decoding for an alarm-handling notice received over UDP. On the
 * master server, run removes the alarm by call letter and serial number, and response rebroadcasts
 * a HandleAlarm under id 3004. On other servers, run only removes multicast id 3004 and no reply
 * is sent.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.websocket.HandleAlarmHandler;
import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

public class UDPHandleAlarmHandler extends HandleAlarmHandler 
{
	public UDPHandleAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
	{
		super(basemsg,null);
	}
	
	public void run()
	{
		if(ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			AlarmManager.alarmmanager.RemoveAlarm(callLetter,alarmsn);
		}
		else
		{
			//删除组播
			AlarmManager.alarmmanager.RemoveMulticast(alarmsn,3004);
		}
	}
			
	public byte[] response()
	{
		if(ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			AlarmArrayDataBuff.HandleAlarm.Builder handle = AlarmArrayDataBuff.HandleAlarm.newBuilder();
			handle.setHandlecode(handlecode);
			handle.setHandlemsg(handlemsg);
			handle.setUsername(username);
			handle.setCallLetter(callLetter);
			handle.setAlarmsn(alarmsn);
			return Serialize(3004,handle.build().toByteString());
		}
		return null;
	}
}
