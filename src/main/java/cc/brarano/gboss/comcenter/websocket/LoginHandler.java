/*
 * Decodes a login request, marks it successful and registers the client with CenterClientManager.
 * For seat clients it also records the username and seat id and adds the seat to AlarmManager. Any
 * call letters supplied at login are subscribed through AddMonitor, and the reply is message 8001
 * echoing the username.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import java.util.ArrayList;
import java.util.List;

public class LoginHandler extends clientBaseHandler {
    private String username="";
    private String password="";
    private String seatid="";
    private List<String> callletterlist;
    public LoginHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo clientinfo) {
        super(basemsg, clientinfo);
    }

    @Override
    public int decode() {
        try {
            ComCenterDataBuff.Login login = ComCenterDataBuff.Login.parseFrom(msgcontent);
            username = login.getUsername();
            password = login.getPassword();
            if (login.hasSeatid()) {
                seatid = login.getSeatid();
            }

            int nsize = login.getCallLettersCount();
            if (nsize > 0) {
                // A copy is taken because protobuf repeated-field lists are read-only; iterating
                // from the end lets remove(i) run without shifting indices not yet visited.
                ArrayList<String> tmp = new ArrayList<String>(login.getCallLettersList());
                for (int i = nsize - 1; i >= 0; --i) {
                    String caller = tmp.get(i);
                    //TODO ALLUNIT 时实现 清除ALLUNITSet 然后调用AddMonitor  
                    if (caller.equals("ALLUNIT") || caller == null || caller.isEmpty()) {
                        tmp.remove(i);
                    }
                }

                // callletterlist stays null when nothing survives the filter, which run checks
                // before subscribing.
                if (tmp.size() > 0) {
                    callletterlist = tmp;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            retcode = ResultCode.Decode_Error;
            retmsg = "解码失败";
        }
        return retcode;
    }

    @Override
    public void run(){
        //暂未校验用户及密码，余数始终小于20，登录总是成功
        long nowtime =  System.currentTimeMillis()%20;
        if (nowtime < 20 ) {
            retcode = 0;
            retmsg = "成功";
        } else if (nowtime < 25) {
            retcode = ResultCode.UserName_Error;
            retmsg = "用户不存在";
        } else {
            retcode = ResultCode.Parameters_Error;
            retmsg = "密码错误";
        }

        if (retcode==0) {
            CenterClientManager.clientManager.AddClient(clientinfo);
            // Seat fields are assigned before AppendSeat, so the alarm manager sees them when the
            // seat is added.
            if(clientinfo instanceof SeatClientInfo) {//如果是坐席登陆
                SeatClientInfo seatinfo = (SeatClientInfo)clientinfo;
                seatinfo.username = username;
                seatinfo.seatid = seatid;
                AlarmManager.alarmmanager.AppendSeat(seatinfo);
            }
            if(callletterlist!=null && callletterlist.size()>0) {
                // Login subscriptions pass null info types and clearold false to AddMonitor.
                clientinfo.AddMonitor(callletterlist, null,false);
            }
        }
    }

    @Override
    public byte[] response() {
        ComCenterDataBuff.Login_ACK.Builder loginack=ComCenterDataBuff.Login_ACK.newBuilder();
        loginack.setRetcode(retcode);
        loginack.setRetmsg(retmsg);
        // The username is echoed regardless of retcode.
        loginack.setUsername(username);

        return Serialize(8001, loginack.build().toByteString());
    }
}
