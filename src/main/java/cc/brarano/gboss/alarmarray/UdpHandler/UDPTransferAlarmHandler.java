/*
 * Handles a request, received over UDP, to move an alarm from one seat user to another. run looks
 * up the destination seat. If it is not on this server, only the master records SeatNoLogin_Error.
 * If it is on this server and belongs to this center, the alarm from FindAlarmInfo is forwarded to
 * that seat as an AllotTransferAlarm with id 3007, or AlarmNoExist_Error is recorded when no alarm
 * is found. A seat that belongs to another center causes no change. response turns only those two
 * error codes into an AllotTransferAlarm_ACK under id 10007, so success and the silent cases
 * multicast nothing.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.AlarmInfo;
import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.ComCenter;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class UDPTransferAlarmHandler extends clientBaseHandler
{
	 public String srcusername;
	 public String dstusername;
	 public String callLetter;
	 public String alarmsn;
	 public String transfermsg;
	 public String comcentername;
     /**
      * Records the alarm that was forwarded, and stays null on every other path.
      */
     private AlarmInfo alarminfo;

     public UDPTransferAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg)
     {
    	 super(basemsg,null);
         this.alarminfo = null;
     }
            
     public int decode()
     {
    	 try
    	 {
    		 AlarmArrayDataBuff.UDPTransferAlarm udptransferalarm = AlarmArrayDataBuff.UDPTransferAlarm.parseFrom(msgcontent);
    		 srcusername = udptransferalarm.getSrcusername();
    		 dstusername = udptransferalarm.getDstusername();
    		 callLetter = udptransferalarm.getCallLetter();
    		 alarmsn = udptransferalarm.getAlarmsn();
    		 transfermsg = udptransferalarm.getTransfermsg();
    		 comcentername = udptransferalarm.getComcentername();
    	 }
    	 catch(Exception ex)
    	 {
    		ex.printStackTrace();
    		retcode = ResultCode.Decode_Error;
    		retmsg = "解码失败";
    	 }
    	 // A decode failure returns Decode_Error, so the dispatcher skips run, and response
    	 // returns null because that code matches neither reply case.
    	 return retcode;
     }    
     
     public void run()
     {
		// On a non-master server with no such seat, retcode is left unchanged, so response stays
		// silent.
		SeatClientInfo seat = AlarmManager.alarmmanager.FindSeat(dstusername);
		if(seat == null)
		{
			//		此服务器上没有此用户，如果当前是主控服务器的话，要回复消息
			if(ZooKeeperAlarm.zookeeperalarm.isMaster)
			{
				retcode = ResultCode.SeatNoLogin_Error;
				retmsg = "目的坐席未登录";				
			}
			return;
		}
		//用户存在，判断转移目的座席所在的服务器是否和此服务器一致
		if(seat.comcentername.equals(ComCenter.systemname))
		{
			//同属于一个主控服务器
			AlarmInfo alarmdinfo = AlarmManager.alarmmanager.FindAlarmInfo(callLetter,alarmsn,true);
			// A null result means the alarm is unknown here, and the error recorded below makes
			// response reply to the requester.
			if(alarmdinfo != null)
			{
				AlarmArrayDataBuff.AllotTransferAlarm.Builder allottransferalarm = AlarmArrayDataBuff.AllotTransferAlarm.newBuilder();
				allottransferalarm.setUsername(dstusername);
				allottransferalarm.setCallLetter(callLetter);
				allottransferalarm.setAlarmsn(alarmsn);
				allottransferalarm.setAlarmid(alarmdinfo.alarmid);
				allottransferalarm.setAlarmTime(alarmdinfo.alarmtime);
				allottransferalarm.setAlarmname(alarmdinfo.alarmname);
				allottransferalarm.setGpsinfo(alarmdinfo.gpsinfo);
				allottransferalarm.setSrcusername(srcusername);
				allottransferalarm.setTransfermsg(transfermsg);
				ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsgbuilder = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
				basemsgbuilder.setId(3007);
				basemsgbuilder.setContent(allottransferalarm.build().toByteString());
				//应该检测一下座席在线状态
				//发给转移目的坐席
				seat.AppendSendMessage(basemsgbuilder.build());
				this.alarminfo = alarmdinfo;
			}
			else
			{
				retcode = ResultCode.AlarmNoExist_Error;
				retmsg = "警单不存在";
			}				
		}
     }
      
    public byte[] response()
    {
    	// Only the two errors set in run produce a reply; success and Decode_Error both yield
    	// null.
    	if(retcode == ResultCode.SeatNoLogin_Error || retcode == ResultCode.AlarmNoExist_Error)
    	{
    		AlarmArrayDataBuff.AllotTransferAlarm_ACK.Builder ack = AlarmArrayDataBuff.AllotTransferAlarm_ACK.newBuilder();
    		ack.setRetcode(retcode);
    		ack.setRetmsg(retmsg);
    		ack.setSrcusername(srcusername);
    		ack.setUsername(dstusername);
    		ack.setAlarmsn(alarmsn);
    		ack.setCallLetter(callLetter);
    		return Serialize(10007,ack.build().toByteString());
    	}
    	return null;
    }
}
