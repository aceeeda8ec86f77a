/*
 * Picks, from the id of a seat's WebSocket message, the handler that will decode and process it,
 * and passes along the connection's SeatClientInfo so each handler can take the username from it
 * instead of from the message.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

/**
 * Maps ids from seat WebSocket messages to handlers and returns null for an unknown id.
 */
public class seatHandlerFactory {
	/**
	 * Builds a new handler on each call and passes seatinfo unchanged, so a null seatinfo reaches
	 * handlers that cast and read it in run() or response().
	 */
	public static clientBaseHandler CreateSeatHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage requestmsg,SeatClientInfo seatinfo){
		clientBaseHandler ret = null;
		switch(requestmsg.getId()){
		case 3001:
			ret = new SetAlarmBusyHandler(requestmsg,seatinfo);
			break;
		case 3003:
			ret = new PauseAlarmHandler(requestmsg,seatinfo);
			break;
		case 3004:
			ret = new HandleAlarmHandler(requestmsg,seatinfo);
			break;
		case 3005:
			ret = new AskSeatListHandler(requestmsg,seatinfo);
			break;
		case 3008:
			ret = new AskAlarmListHandler(requestmsg,seatinfo);
			break;
		case 3006:
			ret = new TransferAlarmHandler(requestmsg,seatinfo);
			break;
		// Ids 10002 and 10007 are seat acknowledgements, and their handlers send no reply.
		case 10002:
			ret = new AllotAlarmACKHandler(requestmsg,seatinfo);
			break;
		case 10007:
			ret = new AllotTransferAlarmACKHandler(requestmsg,seatinfo);
			break;
		}
		return ret;
	}
}
