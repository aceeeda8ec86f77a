/*
 * Cancels a pending history query for one vehicle. decode reads the call letter plus an optional
 * info type and serial number. run validates them and asks the shared HBase client manager to stop
 * the matching request. response echoes the inputs along with the result.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.hbase.HbaseClientManager;

public class StopHistoryInfoHandler extends clientBaseHandler {

	public StopHistoryInfoHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg,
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
	
	@Override
	public int decode() {		
		try {
			ComCenterDataBuff.StopHistoryInfo stop=ComCenterDataBuff.StopHistoryInfo.parseFrom(msgcontent);
			callletter=stop.getCallLetter();
			if(stop.hasInfoType()){
				infotype=stop.getInfoType();
			}
			if(stop.hasSn()){
				sn=stop.getSn();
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
		// An empty call letter is rejected before any lookup. The field stays empty when the
		// message omits it or decode fails.
		if(callletter.length()==0){
			retcode=ResultCode.CallLetterExist_Error;
			retmsg="不存在车载终端呼号";
			return;
		}
		// Only these seven info types are accepted. An omitted info type stays 0 and is rejected
		// here.
		if(infotype != 2001 && infotype != 2005 && infotype != 2002 && infotype != 2007 && infotype != 2003 && infotype != 2008 && infotype != 2006){
			retcode=ResultCode.Parameters_Error;
			retmsg="历史信息类型暂不支持";
			return;
		}
		retcode=HbaseClientManager.hbaseclientmanager.StopHistoryInfo(clientinfo,callletter,infotype,sn);
		// Any nonzero code from the manager is kept as retcode and reported as no matching history
		// request.
		if(retcode!=0){
			retmsg="没有找到对应的历史查询请求";
			return;
		}
	}

	@Override
	public byte[] response() {
		ComCenterDataBuff.StopHistoryInfo_ACK.Builder stopack=ComCenterDataBuff.StopHistoryInfo_ACK.newBuilder();
		stopack.setRetcode(retcode);
		stopack.setRetmsg(retmsg);
		// The request fields are echoed back as decoded, so an omitted sn or info type appears as
		// an empty string or 0.
		stopack.setSn(sn);
		stopack.setCallLetter(callletter);
		stopack.setInfoType(infotype);
		return this.Serialize(8016, stopack.build().toByteString());
	}

}
