/*
 * Serves one client connection. It records the channel context in its CenterClientInfo when the
 * channel opens and removes the client from CenterClientManager when it closes. Each binary frame
 * is unwrapped by CipherTool and parsed as a ComCenterMessage. Every contained message is then
 * handled in order through decode, run and response, and any reply is wrapped with the center's
 * compress and encrypt settings and written back on the same channel.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.ComCenter;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

/**
 * Handles the binary frames of one /websocket connection: each frame is a CipherTool-wrapped
 * ComCenterMessage, and every message in it is handled in turn.
 */
public class WebSocketServerHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
	
	/**
	 * One per handler instance. Every message handler built here receives it as the requesting
	 * client.
	 */
	protected CenterClientInfo clientinfo = new CenterClientInfo();
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		// Keeping the context lets other code write to this client later.
		clientinfo.ctx = ctx;
		clientinfo.SetClosed(false);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// The client is marked closed before it is removed, so code still holding the object can
		// see the state.
		clientinfo.SetClosed(true);
		CenterClientManager.clientManager.RemoveClient(clientinfo);
	}
	
	// 按消息id创建处理类
	protected clientBaseHandler CreateMessageHandler(ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg){
		return clientHandlerFactory.CreateClientHandler(msg, clientinfo);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
		// Text, ping and other frame types are ignored.
		if (!(frame instanceof BinaryWebSocketFrame)) {
			return;
		}
		try {
			ByteBuf content = frame.content();
			byte[] data = new byte[content.readableBytes()];
			content.readBytes(data);
			CipherTool tool = new CipherTool(data);
			if (tool.Decode() != 0) {
				System.out.println("CipherTool decode failed: " + ctx.channel().remoteAddress());
				return;
			}
			ComCenterDataBuff.ComCenterMessage messages = ComCenterDataBuff.ComCenterMessage.parseFrom(tool.destion);
			for (ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage msg : messages.getMessagesList()) {
				clientBaseHandler handler = CreateMessageHandler(msg);
				if (handler != null) {
					// run() is skipped when decoding fails, but response() is still asked for, so
					// a handler that builds an error ack still answers.
					if (handler.decode() == 0) {
						handler.run();
					}
					byte[] response = handler.response();
					if (response != null) {
						CipherTool encoder = new CipherTool(response);
						// A nonzero encode result drops the reply silently.
						if (encoder.Encode(ComCenter.compress, ComCenter.encrypt) == 0) {
							ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(encoder.destion)));
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName());
			e.printStackTrace();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		ctx.close();
	}
}
