/*
 * Maps the numeric id of an incoming wrapper message to the handler class that parses and
 * processes it, passing the message and client handler to its constructor.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

// 消息处理工厂
public class serverHandlerFactory {

	/**
	 * 创建消息处理句柄
	 * 
	 * @param responsemsg
	 *            消息内容
	 * @param handler
	 *            处理句柄
	 * @return 返回消息句柄
	 */
	static public serverBaseHandler CreateServerHandler(ComCenterBaseMessage responsemsg,WebSocketClientHandler handler) {
		serverBaseHandler ret = null;
		// responsemsg must not be null, since its id is read here.
		switch (responsemsg.getId()) {
		case 2001:// 转发GPS
			ret = new DeliverGPSHandler(responsemsg,handler);
			break;
		case 2002:// 转发操作记录
			ret = new DeliverOperateDataHandler(responsemsg,handler);
			break;
		case 2003:// 转发短信
			ret = new DeliverSMSHandler(responsemsg,handler);
			break;
		case 2004:// 转发上下线
			ret = new DeliverUnitLoginOutHandler(responsemsg,handler);
			break;
		case 2005:// 转发行程
			ret = new DeliverTravelHandler(responsemsg,handler);
			break;
		case 2006:// 转发故障信息
			ret = new DeliverFaultHandler(responsemsg,handler);
			break;
		case 2007:// 转发报警信息
			ret = new DeliverAlarmHandler(responsemsg,handler);
			break;
		case 8001:// 登录返回消息
			ret = new LoginACKHandler(responsemsg,handler);
			break;
		case 8013:// 获取最新信息返回消息
			ret = new GetLastInfoACKHandler(responsemsg,handler);
			break;
		case 8014:// 获取历史信息返回消息
			ret = new GetHistoryInfoACKHandler(responsemsg,handler);
			break;
		// Any other id returns null, so the caller has to check for null before calling decode and
		// run.
		default:
			break;
		}
		return ret;
	}
}
