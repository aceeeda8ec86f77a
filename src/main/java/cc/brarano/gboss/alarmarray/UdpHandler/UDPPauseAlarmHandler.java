/*
 * Reuses PauseAlarmHandler's decoding for a pause notice received over UDP. The master applies the
 * pause through PauseAlarm and rebroadcasts a PauseAlarm under id 3003 with an empty pause
 * message. Other servers only remove multicast id 3003 for the alarm and return no reply.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.websocket.PauseAlarmHandler;
import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

public class UDPPauseAlarmHandler extends PauseAlarmHandler 
{
	public UDPPauseAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
	{
		super(basemsg,null);
	}
	
    public void run()
    {
    	if(ZooKeeperAlarm.zookeeperalarm.isMaster)
    	{
    		AlarmManager.alarmmanager.PauseAlarm(this);
    	}
    	else
    	{
    		AlarmManager.alarmmanager.RemoveMulticast(alarmsn,3003);		    		
    	}
    }

    public byte[] response()
    {
		if(ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			AlarmArrayDataBuff.PauseAlarm.Builder pause = AlarmArrayDataBuff.PauseAlarm.newBuilder();
			pause.setUsername(username);
			pause.setCallLetter(callLetter);
			pause.setAlarmsn(alarmsn);
			pause.setPausemsg("");
			return Serialize(3003,pause.build().toByteString());
		}
		return null;    	
    }
}
