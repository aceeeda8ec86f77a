/*
 * Handles one page of a history query reply. decode takes the return code, message and last-page
 * flag, totals the records of all six kinds in the page, and takes a call letter from the first
 * GPS record. run adds that total to the success counter on StressTestDlg, or counts an error, and
 * clears the client's history serial number once the last page arrives.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetHistoryInfo_ACK;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.testtools.StressTestDlg;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 接收消息
public class GetHistoryInfoACKHandler extends serverBaseHandler {
	public boolean lastpage=false;
	public String callLetter="";
	public long historycount=0;
	public GetHistoryInfoACKHandler(ComCenterBaseMessage basemsg,
			WebSocketClientHandler handler) {
		super(basemsg, handler);
	}
	// 解码
	@Override
	public int decode() {
		try {
			GetHistoryInfo_ACK historyack = GetHistoryInfo_ACK.parseFrom(msgcontent);
			retcode = historyack.getRetcode();
			retmsg = historyack.getRetmsg();
			lastpage = historyack.getLastPage();
			// Total of all record kinds in this page; for example 3 GPS records, 2 alarms and 1
			// SMS give 6.
			historycount = historyack.getGpsesCount()+historyack.getAlarmsCount()+
					historyack.getFaultsCount()+historyack.getOperatesCount()+historyack.getSmsCount()+historyack.getTravelsCount();

			// The call letter comes only from the first GPS record, so a page with no GPS records
			// leaves it empty even if other kinds are present.
			if(historyack.getGpsesCount()>0) {
				callLetter=historyack.getGpses(0).getCallLetter();
			}
		} catch (Exception e) {
			e.printStackTrace();
			retcode = ResultCode.Decode_Error;// 解码失败
			retmsg = "解码失败";
		}
		return retcode;
	}

	// 处理
	@Override
	public void run() {
		if(retcode==0){
			System.out.println(String.format("get history: %s %d, %B", callLetter, historycount, lastpage));
			StressTestDlg.historyoktimes.addAndGet(historycount);
			// Clearing historysn on the last page marks the query as finished on the client
			// handler.
			if (lastpage) {
				handler.historysn = "";
			}
		}else{
			StressTestDlg.historyerrortimes.incrementAndGet();
		}
	}
}
