/*
 * Processes the acknowledgement that an alarm allotment reached its seat. decode always returns 0,
 * so the dispatcher always calls run, which checks for Decode_Error itself. The master server
 * passes this handler to AllotAlarmACK, removes multicast id 4003 for the alarm, and answers with
 * a confirming UDPAllotAlarm_ACK under 12003. Other servers only remove multicast id 12003 and
 * send no reply.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class UDPAllotAlarmACKHandler extends clientBaseHandler 
{
    /**
     * These public fields hold the decoded message, and AllotAlarmACK receives the whole handler.
     */
    public String slavername;
    public String username;
    public String callLetter;
    public String alarmsn;
    
    public UDPAllotAlarmACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
    {
    	super(basemsg,null);
        slavername = "";
        username = "";
        callLetter = "";
        alarmsn = "";
    }

    public int decode()
    {
    	try
    	{
    		AlarmArrayDataBuff.UDPAllotAlarm_ACK allocack = AlarmArrayDataBuff.UDPAllotAlarm_ACK.parseFrom(msgcontent);
    		retcode = allocack.getRetcode();
    		if(allocack.hasRetmsg())
    			retmsg = allocack.getRetmsg();
    		slavername = allocack.getSlaver();
    		username = allocack.getUsername();
    		callLetter = allocack.getCallLetter();
    		alarmsn = allocack.getAlarmsn();
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		retcode = ResultCode.Decode_Error;
    		retmsg = "解码失败";
    	}

    	return 0;
    }

    public void run()
    {
    	// After a decode failure the fields are still empty, so nothing is removed or passed on.
    	if(retcode != ResultCode.Decode_Error)
    	{
    		//已经收到回复
    		if(ZooKeeperAlarm.zookeeperalarm.isMaster)
    		{
    			AlarmManager.alarmmanager.AllotAlarmACK(this);
    			//删除分配警情(4003)的组播
    			AlarmManager.alarmmanager.RemoveMulticast(alarmsn,4003);
    		}
    		else
    		{
    			//删除组播
    			AlarmManager.alarmmanager.RemoveMulticast(alarmsn,12003);		
    		}
    	}
    }

    public byte[] response()
    {
    	// The reply also depends on the decode succeeding, so a garbled acknowledgement is never
    	// confirmed.
    	if(ZooKeeperAlarm.zookeeperalarm.isMaster &&  retcode != ResultCode.Decode_Error)
    	{
    		AlarmArrayDataBuff.UDPAllotAlarm_ACK.Builder udpallotack = AlarmArrayDataBuff.UDPAllotAlarm_ACK.newBuilder();
    		udpallotack.setRetcode(0);			//由主控服务器回复，就不填写错误码了
    		udpallotack.setRetmsg("收到");
    		udpallotack.setSlaver(slavername);
    		udpallotack.setUsername(username);
    		udpallotack.setCallLetter(callLetter);
    		udpallotack.setAlarmsn(alarmsn);
    		return Serialize(12003,udpallotack.build().toByteString());
    	}
    	return null;
    }
}
