/*
 * Decodes a last-info request naming several call letters and checks that the list is non-empty
 * and the info type is supported. It then makes one HbaseClientManager.AppendLastInfo call per
 * non-empty call letter. Like the history handler, it answers with message 8013 only on failure.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.hbase.HbaseClientManager;

import java.util.List;

public class GetLastInfoHandler extends clientBaseHandler {
    private int infotype = 0;
    private List<String> callletterlist;
    private String sn = "";
    public GetLastInfoHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo clientinfo) {
        super(basemsg, clientinfo);
    }

    @Override
    public int decode() {
        try {
            ComCenterDataBuff.GetLastInfo lastinfo = ComCenterDataBuff.GetLastInfo.parseFrom(msgcontent);
            infotype = lastinfo.getInfoType();
            callletterlist = lastinfo.getCallLettersList();
            // sn is read unconditionally and echoed in any error ack.
            sn = lastinfo.getSn();
        }catch (Exception e){
            e.printStackTrace();
            retcode=ResultCode.Decode_Error;
            retmsg="解码失败";
        }
        return retcode;
    }

    @Override
    public void run() {
        if(callletterlist.size()==0){
            retcode=ResultCode.CallLetterExist_Error;
            retmsg="不存在车载终端呼号";
            return;
        }else if(infotype!= 2001 &&
                infotype!= 2005 &&
                infotype!= 2002 &&
                infotype!= 2007 &&
                infotype!= 2003 &&
                infotype!= 2006 ) {
            retcode=ResultCode.Parameters_Error;
            retmsg="最后信息类型暂不支持";
            return;
        }
        for(String callletter:callletterlist) {
            // Empty entries are skipped silently, so a list of only empty strings succeeds with no
            // lookups.
            if(callletter.length()>0) {
                HbaseClientManager.hbaseclientmanager.AppendLastInfo(clientinfo,callletter,infotype,sn);
            }
        }
    }
    @Override
    public byte[] response() {
        if(retcode==0){
            return null;
        }
        ComCenterDataBuff.GetLastInfo_ACK.Builder lastack =ComCenterDataBuff.GetLastInfo_ACK.newBuilder();
        lastack.setRetcode(retcode);
        lastack.setRetmsg(retmsg);
        lastack.setSn(sn);
        return Serialize(8013, lastack.build().toByteString());
    }
}
