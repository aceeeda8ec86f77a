/*
 * Decodes a history query and normalises its time range and paging. After checking the call letter
 * and info type, it passes the query and the client to HbaseClientManager.AppendHistoryInfo. A
 * reply of message 8014 is built here only for failures; on success response returns null.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.hbase.HbaseClientManager;

public class GetHistoryInfoHandler extends clientBaseHandler {
    /**
     * These defaults apply whenever the request omits a field or decoding fails partway.
     */
    private int infotype = 0;
    private String callletter = "";
    private long starttime = 0;
    private long endtime = 0;
    private int pagenumber = 100;
    private int totalnumber = 5000;
    private boolean autonextpage = true;
    private String sn = "";
    private boolean reversed = false;

    public GetHistoryInfoHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo clientinfo) {
        super(basemsg, clientinfo);
    }

    @Override
    public int decode() {
        try {
            ComCenterDataBuff.GetHistoryInfo history = ComCenterDataBuff.GetHistoryInfo.parseFrom(msgcontent);
            infotype = history.getInfoType();
            callletter = history.getCallLetter();
            if(history.hasStarttime()){
                starttime = history.getStarttime();
            }
            if(history.hasEndtime()){
                endtime = history.getEndtime();
            }
            if(history.hasPageNumber()){
                pagenumber = history.getPageNumber();
                // Non-positive page sizes fall back to 100, which also keeps the rounding step
                // below from dividing by zero.
                if(pagenumber<=0){
                    pagenumber = 100;
                }
            }
            if(history.hasTotalNumber()){
                totalnumber = history.getTotalNumber();
                if(totalnumber<=0){
                    totalnumber = 5000;
                }
            }
            if(history.hasAutonextpage()){
                autonextpage = history.getAutonextpage();
            }
            if(history.hasSn()){
                sn = history.getSn();
            }
            if(history.hasReversed()){
                reversed=history.getReversed();
            }
            //反向时间的修正: 开始时间晚于结束时间时交换
            if(starttime>endtime){
                long tmp=endtime;
                endtime=starttime;
                starttime=tmp;
            }
            //分页和条数的修正
            if (totalnumber>25000){
                totalnumber=25000;
            }
            // Rounds the total up to a whole number of pages: total 250 with page 100 gives
            // (249/100+1)*100 = 300. The 25000 cap is applied first, so page 300 with total 25000
            // yields 25200.
            totalnumber=((totalnumber-1)/pagenumber+1)*pagenumber;
        }catch (Exception e){
            e.printStackTrace();
            retcode=ResultCode.Decode_Error;
            retmsg="解码失败";
        }
        return retcode;
    }

    @Override
    public void run() {
        // These checks run before the query is passed on; a failure leaves retcode non-zero, so
        // response builds an error ack.
        if(callletter.length()==0){
            retcode=ResultCode.CallLetterExist_Error;
            retmsg="不存在车载终端呼号";
            return;
        }else if(infotype!= 2001 &&
                infotype!= 2005 &&
                infotype!= 2002 &&
                infotype!= 2007 &&
                infotype!= 2003 &&
                infotype!= 2008 &&
                infotype!= 2006){
            retcode=ResultCode.Parameters_Error;
            retmsg="历史信息类型暂不支持";
            return;
        }
        // The swapped time range, the rounded total, sn and the reversed flag are all passed on as
        // normalised above.
        HbaseClientManager.hbaseclientmanager.AppendHistoryInfo(clientinfo, callletter, infotype, starttime, endtime, pagenumber,totalnumber, autonextpage, sn,reversed);
    }

    @Override
    public byte[] response() {
        if(retcode==0){
            return null;
        }
        ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack=ComCenterDataBuff.GetHistoryInfo_ACK.newBuilder();
        historyack.setRetcode(retcode);
        historyack.setRetmsg(retmsg);
        historyack.setSn(sn);
        // Error acks echo the request sn and set lastPage true.
        historyack.setLastPage(true);
        return Serialize(8014, historyack.build().toByteString());
    }
}
