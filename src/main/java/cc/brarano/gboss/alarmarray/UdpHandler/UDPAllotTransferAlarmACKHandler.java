/*
 * Reuses the inherited decoding to handle a transfer result received over UDP. run passes the
 * handler to AllotTransferAlarmACK and removes multicast id 4006 for its alarmsn, and no reply is
 * ever multicast.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.websocket.AllotTransferAlarmACKHandler;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

public class UDPAllotTransferAlarmACKHandler extends AllotTransferAlarmACKHandler
{
    public UDPAllotTransferAlarmACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
    {
    	super(basemsg,null);
    }
            
	public void run()
	{
		//主控服务器发过来的,汇报转移警情结果
		//要通知当前转移提供者，转移请求者两个人
		AlarmManager.alarmmanager.AllotTransferAlarmACK(this);
		//删除转移警情(4006)的组播
		AlarmManager.alarmmanager.RemoveMulticast(alarmsn,4006);
	}
	
	public byte[] response()
	{
		return null;
	}
}
