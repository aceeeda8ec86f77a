/*
 * Handles a client's request for the next page or pages of a history query it already started.
 * decode() reads the call letter, info type, sn and page count; run() checks the letter and type
 * and asks the HBase manager to continue. Only failures are answered from here, with a final-page
 * GetHistoryInfo_ACK.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.hbase.HbaseClientManager;

/**
 * Asks a running history request for its next page or pages; the pages come as 8014.
 */
public class GetHistoryInfoNextPageHandler extends clientBaseHandler {

	public GetHistoryInfoNextPageHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,
			CenterClientInfo info) {
		super(basemsg, info);
	}

	/**
	 * 车载终端电话
	 */
	private String callletter = "";

	/**
	 * 信息类型
	 */
	private int infotype = 0;

	/**
	 * 服务序列号
	 */
	private String sn = "";

	/**
	 * 翻页数
	 */
	private int pages = 1;

	@Override
	public int decode() {
		try {
			ComCenterDataBuff.GetHistoryInfoNextPage next=ComCenterDataBuff.GetHistoryInfoNextPage.parseFrom(msgcontent);
			callletter=next.getCallLetter();
			if(next.hasInfoType()){
				infotype=next.getInfoType();
			}
			if(next.hasSn()){
				sn=next.getSn();
			}
			// A missing, zero or negative page count keeps the default of one page.
			if(next.hasPages() && next.getPages()>0){
				pages=next.getPages();
			}
		} catch (Exception e) {
			e.printStackTrace();
			retcode  = ResultCode.Decode_Error;
			retmsg   = "解码失败";
		}
		return retcode;
	}

	@Override
	public void run() {
		if(callletter.length()==0){
			retcode=ResultCode.CallLetterExist_Error;
			retmsg="不存在车载终端呼号";
			return;
		}
		// Exactly seven history types are accepted: 2001, 2002, 2003, 2005, 2006, 2007 and 2008.
		if(infotype != 2001 && infotype != 2005 && infotype != 2002 && infotype != 2007 && infotype != 2003 && infotype != 2008 && infotype != 2006){
			retcode=ResultCode.Parameters_Error;
			retmsg="历史信息类型暂不支持";
			return;
		}
		// A nonzero result means the manager holds no running history request matching this
		// client, letter, type and sn.
		retcode=HbaseClientManager.hbaseclientmanager.GetNextHistoryInfo(clientinfo,callletter,infotype,sn,pages);
		if(retcode!=0){
			retmsg="没有找到对应的历史查询请求";
			return;
		}
	}

	@Override
	public byte[] response() {
		// On success no ack is built here; the pages themselves are the reply.
		if(retcode==0){
			return null;
		}
		ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack=ComCenterDataBuff.GetHistoryInfo_ACK.newBuilder();
		historyack.setRetcode(retcode);
		historyack.setRetmsg(retmsg);
		historyack.setSn(sn);
		// Marking the error ack as the last page tells the client no more pages follow for this
		// sn.
		historyack.setLastPage(true);
		return Serialize(8014, historyack.build().toByteString());
	}

}
