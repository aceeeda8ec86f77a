/*
 * Picks the handler for a message arriving from another server by switching on its numeric id.
 * Several ids also depend on whether this node currently holds the master role in ZooKeeperAlarm.
 * Callers get either a handler built around the same message, or null.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.websocket.NewAlarmHandler;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class UdpHandlerFactory {
	public static clientBaseHandler CreateSeatHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage requestmsg){
		clientBaseHandler ret = null;
		// The role is read at call time, so the same id can yield a handler on one call and null
		// on the next after a role change. Ids 4001 and 4002 are served only on the master, 4003,
		// 12001 and 12002 only on a non-master, and 4006, 10007 and 12003 on any node.
		switch(requestmsg.getId()){
		// 3003 and 3004 do not depend on the master role.
		case 3003:		//接收其它服务器的暂停报警
			ret = new UDPPauseAlarmHandler(requestmsg);
			break;
		case 3004:		//接收服务器主动其它服务器确认处理报警 推送报警处理信息
			ret = new UDPHandleAlarmHandler(requestmsg);
			break;
		case 4001:
			if(ZooKeeperAlarm.zookeeperalarm.isMaster){
				ret = new SeatStatusHandler(requestmsg);
			}
			break;
		case 4002:
			if(ZooKeeperAlarm.zookeeperalarm.isMaster){
				ret = new NewAlarmHandler(requestmsg,null);
			}
			break;
		case 4003:	//接收服务器主动其它服务器通讯 分配报警
			if(!ZooKeeperAlarm.zookeeperalarm.isMaster){
				ret = new UDPAllotAlarmHandler(requestmsg);
			}
			break;
		case 4006:
			ret = new UDPTransferAlarmHandler(requestmsg);
			break;
		case 10007:
			ret = new UDPAllotTransferAlarmACKHandler(requestmsg);
			break;
		case 12001:
			if(!ZooKeeperAlarm.zookeeperalarm.isMaster){
				ret = new SeatStatusACKHandler(requestmsg);
			}
			break;
		case 12002:
			if(!ZooKeeperAlarm.zookeeperalarm.isMaster){
				ret = new NewAlarmACKHandler(requestmsg);
			}
			break;
		case 12003:	//接收服务器主动其它服务器报警接收确认
			ret = new UDPAllotAlarmACKHandler(requestmsg);
			break;
		}
		// Null for an id not listed or a failed role check; for example, id 4001 on a non-master
		// returns null.
		return ret;
	}
}
