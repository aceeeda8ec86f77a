/*
 * Parses an AddMonitor request from the inherited msgcontent and passes its call letters, info
 * types and clear flag to the client's AddMonitor. It then answers with message 8011, which lists
 * the client's resulting monitor list.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import java.util.List;

public class AddMonitorHandler extends clientBaseHandler {

	private List<String> callletterlist;
	private List<Integer> infotypelist;
    /**
     * Stays false when the request omits the optional clearold field.
     */
    private boolean clearold = false;
	public AddMonitorHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo clientinfo) {
		super(basemsg, clientinfo);
	}

	@Override
	public int decode() {
		try {
			ComCenterDataBuff.AddMonitor addmonitor=ComCenterDataBuff.AddMonitor.parseFrom(msgcontent);
			callletterlist=addmonitor.getCallLettersList();
			infotypelist=addmonitor.getInfotypesList();
			if(addmonitor.hasClearold()){
				clearold=addmonitor.getClearold();
            }
		}catch (Exception e){
			e.printStackTrace();
			// On a parse failure both lists stay null, and this error code is what decode returns.
			retcode=ResultCode.Decode_Error;
			retmsg="解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		clientinfo.AddMonitor(callletterlist, infotypelist, clearold);
	}

	@Override
	public byte[] response() {
		ComCenterDataBuff.AddMonitor_ACK.Builder addmonitorack=ComCenterDataBuff.AddMonitor_ACK.newBuilder();
		addmonitorack.setRetcode(retcode);
		addmonitorack.setRetmsg(retmsg);
		addmonitorack.addAllCallLetters(clientinfo.GetMonitorList());
		// The ack adds the literal ALLUNIT entry after the listed call letters whenever HasAllUnit
		// is true.
		if(clientinfo.HasAllUnit()){
			addmonitorack.addCallLetters("ALLUNIT");
		}
		return Serialize(8011, addmonitorack.build().toByteString());
	}
}
