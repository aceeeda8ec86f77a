/*
 * Handles one seat handing an alarm to another. decode fills the source and destination usernames,
 * the callLetter, the alarm serial and the transfer text. run submits this object to
 * AlarmManager.TransferAlarm and keeps its result code. No reply bytes are produced here.
 */
package cc.brarano.gboss.alarmarray.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.clientBaseHandler;

public class TransferAlarmHandler extends clientBaseHandler{
    /**
     * Unlike the other handlers' fields, these have no initializer and stay null until decode
     * assigns them.
     */
    public String srcusername;
    public String dstusername;
    public String callLetter;
    public String alarmsn;
    public String transfermsg;
    
    public TransferAlarmHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,SeatClientInfo info){
    	super(basemsg,info);
    }
    
	@Override
	public int decode() {
		try {
			AlarmArrayDataBuff.TransferAlarm transferalarm = AlarmArrayDataBuff.TransferAlarm.parseFrom(msgcontent);
			srcusername = transferalarm.getSrcusername();//应该与clientinfo中相同
			// The sender is always the connected seat when one is attached, whatever srcusername
			// the message claims.
			if(clientinfo != null)
				srcusername = ((SeatClientInfo)clientinfo).username;
			dstusername = transferalarm.getDstusername();
			callLetter = transferalarm.getCallLetter();
			alarmsn = transferalarm.getAlarmsn();
			transfermsg = transferalarm.getTransfermsg();
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;
			retmsg = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		// The manager's return value replaces whatever retcode decode left, including
		// Decode_Error.
		retcode = AlarmManager.alarmmanager.TransferAlarm(this);
	}

	@Override
	public byte[] response() {
		return null;
	}

}
