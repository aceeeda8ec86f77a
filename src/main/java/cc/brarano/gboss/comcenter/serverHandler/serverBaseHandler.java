/*
 * Base of every received-message handler: the constructor keeps the raw body of the wrapper
 * message and the client handler. Subclasses parse that body in decode, then act on the result in
 * run.
 */
package cc.brarano.gboss.comcenter.serverHandler;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.testtools.WebSocketClientHandler;

import com.google.protobuf.ByteString;

// 接收消息basehandle
public abstract class serverBaseHandler {
	// 消息内容,具体申明在子类中
	protected ByteString msgcontent = null;
	// 返回码
	protected int retcode = 0;
	// 返回信息
	protected String retmsg = "成功";
	// 处理句柄
	public WebSocketClientHandler handler=null;

	public serverBaseHandler(ComCenterBaseMessage basemsg,WebSocketClientHandler handler) {
		//无内容
		if (basemsg != null) {
			msgcontent = basemsg.getContent();
		}
		// A null handler leaves the field null; LoginACKHandler checks for this before using it.
		if (handler != null) {
			this.handler = handler;
		}
	}
	// 解码
	public abstract int decode();
	// 处理 消息
	public abstract void run();
}
