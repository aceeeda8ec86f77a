/*
 * Chooses the handler class for an incoming base message by its protocol id and passes the message
 * and client info to that handler's constructor. Ids not listed leave the result null, so callers
 * must check it before use.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

public class clientHandlerFactory {

    /**
     * Holds no state; the static method below is used without an instance.
     */
    public clientHandlerFactory() {
    }

    // 工厂函数, 按不同protocol id, 创建不同的处理类
    public static clientBaseHandler CreateClientHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage requestmsg, CenterClientInfo info) {

        clientBaseHandler ret = null;

        // 根据id, 构建处理类
        switch (requestmsg.getId()) {
            case 1001:
                ret = new LoginHandler(requestmsg, info);
                break;
            case 1002:
                ret = new LogoutHandler(requestmsg, info);
                break;
            case 1003:
                ret = new ActiveLinkHandler(requestmsg, info);
                break;
            case 1011:
                ret = new AddMonitorHandler(requestmsg, info);
                break;
            case 1012:
                ret = new RemoveMonitorHandler(requestmsg, info);
                break;
            case 1013:
                ret = new GetLastInfoHandler(requestmsg, info);
                break;
            case 1014:
                ret = new GetHistoryInfoHandler(requestmsg, info);
                break;
            case 1015:
                ret = new GetHistoryInfoNextPageHandler(requestmsg, info);
                break;
            case 1016:
                ret = new StopHistoryInfoHandler(requestmsg, info);
                break;
            // Id 2000 selects TestDeliverHandler, whose replies carry ids 2001 to 2007 taken from
            // its payload, not from this id.
            case 2000:
                ret = new TestDeliverHandler(requestmsg, info);
                break;
            case 1051:
                ret = new SendCommandHandler(requestmsg, info);
                break;
            case 4002:
                ret = new NewAlarmHandler(requestmsg, info);
                break;
            default:
                break;
        }
        
        return ret;
    }
    
}
