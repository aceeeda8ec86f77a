/*
 * Answers a seat's request for a list of seats. decode reads the caller, a callLetter and two
 * optional filters, and response passes all four to AlarmManager.AskSeatList. Each returned seat's
 * username, seatid and idle state go into an AskSeatList_ACK under id 10005. run is empty because
 * all the work happens when the reply is built.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

import java.util.ArrayList;

public class AskSeatListHandler extends clientBaseHandler{
	private String username = "";
	private String callLetter = "";
	/**
	 * Both filters default to true and keep that value when the request leaves them out.
	 */
	private boolean isidle = true;
	private boolean noself = true;
	public AskSeatListHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}
	
	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.AskSeatList askseat = AlarmArrayDataBuff.AskSeatList.parseFrom(msgcontent);
			username = askseat.getUsername();//应该与clientinfo中相同
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			callLetter = askseat.getCallLetter();
			// The has-checks keep the defaults unless the sender sets a flag explicitly, for
			// example noself=false to include the caller.
			if(askseat.hasIsidle()) isidle = askseat.getIsidle();
			if(askseat.hasNoself()) noself = askseat.getNoself();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		
	}

	@Override
	public byte[] response() {
		AlarmArrayDataBuff.AskSeatList_ACK.Builder ack = AlarmArrayDataBuff.AskSeatList_ACK.newBuilder();
		ack.setRetcode(retcode);
		ack.setRetmsg(retmsg);
		// On a decode error, the reply carries only retcode and retmsg and no seats.
		if(retcode == 0){
			ArrayList<SeatClientInfo> seatlist = AlarmManager.alarmmanager.AskSeatList(username,callLetter,isidle,noself);
			for(SeatClientInfo seat:seatlist){
				AlarmArrayDataBuff.AskSeatList_ACK.SeatBaseInfo.Builder base = ack.addSeatsBuilder();
				base.setUsername(seat.username);
				base.setSeatid(seat.seatid);
				// Idle is reported as the inverse of the seat's busy flag at reply time, so a busy
				// seat is sent as isidle=false.
				base.setIsidle(!seat.getbusy());
			}	
		}
		return Serialize(10005, ack.build().toByteString());
	}
}
