/*
 * Lets a seat mark itself busy or idle. decode reads the seatid, busy flag and optional
 * callLetter. run writes them straight onto this connection's SeatClientInfo, which other handlers
 * and AlarmManager read through the same object. response reports the seat's resulting state under
 * id 10001.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class SetAlarmBusyHandler extends clientBaseHandler{
	private String username = "";
	private String seatid = "";
	/**
	 * These defaults (busy true, callLetter null) stay in place for any field the request does not
	 * supply.
	 */
	private boolean busy = true;
	/**
	 * Null means no alarm is attached, and it is replaced only when the request carries the
	 * optional callLetter.
	 */
	private String callLetter = null;
	
	public SetAlarmBusyHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info) {
		super(basemsg,info);
	}

	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.SetAlarmBusy setalarmbusy = AlarmArrayDataBuff.SetAlarmBusy.parseFrom(msgcontent);
			username = setalarmbusy.getUsername();//应该与clientinfo中相同
			if(clientinfo != null)
				username = ((SeatClientInfo)clientinfo).username;
			seatid = setalarmbusy.getSeatid();
			busy = setalarmbusy.getBusy();
			if(setalarmbusy.hasCallLetter())
				callLetter = setalarmbusy.getCallLetter();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		SeatClientInfo seatinfo = (SeatClientInfo)clientinfo;
		// The seatid sent by the client is stored on the connection every time, overwriting any
		// earlier value.
		seatinfo.seatid = seatid;
		if(busy)//设为忙时需要加上正在处理的报警callLetter
			seatinfo.busycallLetter = callLetter;
		else
			seatinfo.busycallLetter = null;
		// The flag is set last, after seatid and busycallLetter have been written.
		seatinfo.setbusy(busy);
	}

	@Override
	public byte[] response() {
		AlarmArrayDataBuff.SetAlarmBusy_ACK.Builder setbusyack = AlarmArrayDataBuff.SetAlarmBusy_ACK.newBuilder();
		setbusyack.setRetcode(retcode);
		setbusyack.setRetmsg(retmsg);
		SeatClientInfo seatinfo = (SeatClientInfo)clientinfo;
		setbusyack.setUsername(seatinfo.username);
		// busy is read back from the seat instead of being echoed from the request, so the reply
		// shows the state actually stored.
		setbusyack.setBusy(seatinfo.getbusy());
		return Serialize(10001, setbusyack.build().toByteString());
	}
}
