/*
 * Decodes a login ack into its retcode, retmsg and username fields. run() and response() do
 * nothing, so receiving it triggers no reply.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

public class LoginACKHandler extends clientBaseHandler {
    /**
     * Filled from Login_ACK by decode().
     */
    protected int retcode=0;
    protected String retmsg="";
    protected String username="";

    public LoginACKHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo clientinfo) {
        super(basemsg, clientinfo);
    }

    /**
     * Returns the ack's own retcode, so a refused login reports its nonzero code the same way a
     * decode failure does.
     */
    @Override
    public int decode() {
        try {
            ComCenterDataBuff.Login_ACK loginack=ComCenterDataBuff.Login_ACK.parseFrom(msgcontent);
            retcode=loginack.getRetcode();
            retmsg=loginack.getRetmsg();
            username=loginack.getUsername();
        }catch (Exception e){
            e.printStackTrace();
            retcode=ResultCode.Decode_Error;
            retmsg="解码失败";
        }
        return retcode;
    }

    @Override
    public void run() {

    }

    /**
     * Null means nothing is sent back for an ack.
     */
    @Override
    public byte[] response() {
        return null;
    }
}
