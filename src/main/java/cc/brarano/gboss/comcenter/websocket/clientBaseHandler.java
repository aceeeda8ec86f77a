/*
 * Base for every request handler on the server side. The constructor takes the raw content of one
 * message. WebSocketServerHandler then calls decode(), calls run() only if decode returned 0, and
 * calls response() either way. retcode and retmsg start as success, and subclasses change them on
 * failure.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

import com.google.protobuf.ByteString;

// 客户端请求消息basehandle
public abstract class clientBaseHandler {
	// 消息内容,具体申明在子类中
	protected ByteString msgcontent = null;
	// 返回码
	protected int retcode = 0;
	// 返回信息
	protected String retmsg = "成功";
	// 发送请求的客户端, 可以为null
	public CenterClientInfo clientinfo = null;

	/**
	 * With a null basemsg, msgcontent stays null, and decode() has nothing to parse.
	 */
	public clientBaseHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg, CenterClientInfo clientinfo) {
		if (basemsg != null) {
			msgcontent = basemsg.getContent();
		}
		this.clientinfo = clientinfo;
	}
	// 解码
	public abstract int decode();
	// 处理 消息
	public abstract void run();
	// 应答, 为null时不应答
	public abstract byte[] response();

	// 将一条消息打包成ComCenterMessage
	protected byte[] Serialize(int id, ByteString content) {
		// Wraps exactly one message. For example, Serialize(8014, ack) yields a ComCenterMessage
		// holding a single base message with id 8014 and the ack bytes as its content.
		ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsg.setId(id);
		basemsg.setContent(content);
		ComCenterDataBuff.ComCenterMessage.Builder msg = ComCenterDataBuff.ComCenterMessage.newBuilder();
		msg.addMessages(basemsg.build());
		return msg.build().toByteArray();
	}

	public int getAckcode() {
		return retcode;
	}

	public String getAckMsg() {
		return retmsg;
	}
}
