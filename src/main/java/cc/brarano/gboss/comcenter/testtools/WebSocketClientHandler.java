/*
 * Plays the client side of the center's WebSocket protocol for stress tests. handlerAdded creates
 * the handshake promise and channelActive starts the handshake. The first message read finishes
 * the handshake; each later binary frame is unwrapped by CipherTool, parsed, and each contained
 * message is dispatched with this handler as context. Login, AddMonitor and Query build protobuf
 * requests and send them through Send, using the shared sn counter for request ids. The islogined
 * and historysn fields are the state exchanged between Query and the ack handlers.
 */
package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.serverHandler.serverBaseHandler;
import cc.brarano.gboss.comcenter.serverHandler.serverHandlerFactory;
import cc.brarano.gboss.comcenter.websocket.CipherTool;

import com.google.protobuf.ByteString;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;

/**
 * One stress client's connection to the center's /websocket. Every frame is a CipherTool-wrapped
 * ComCenterMessage; each message received is handed to serverHandlerFactory's handler, which
 * counts it into StressTestDlg.
 */
public class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
	// 每个AddMonitor带的呼号数, 使一帧不超过CipherTool两个字节的长度
	private static final int MONITOR_BATCH = 2000;

	private final WebSocketClientHandshaker handshaker;
	private ChannelPromise handshakeFuture;
	private Channel channel = null;
	private long startcallletter;
	private int calllettercount;
	private int index;
	private String callletter;		// 取最后信息和历史的呼号
	/**
	 * Counter behind the request ids "index_n". Each Query increments it once, or twice when it
	 * also starts a history request.
	 */
	private int sn = 0;

	// 登录成功(LoginACKHandler设置)
	public boolean islogined = false;
	// 正在取的历史的sn, 取完最后一页后GetHistoryInfoACKHandler清空
	public String historysn = "";

	public WebSocketClientHandler(WebSocketClientHandshaker handshaker, long startcallletter, int calllettercount, int index) {
		this.handshaker = handshaker;
		this.startcallletter = startcallletter;
		this.calllettercount = calllettercount;
		this.index = index;
		// Picks one of the monitored letters by client index, so calllettercount must be nonzero
		// or the modulo throws. For example, start 13800000000, count 100 and index 205 gives 205
		// % 100 = 5, so the letter is "13800000005".
		callletter = (startcallletter + index % calllettercount) + "";
	}

	public ChannelFuture handshakeFuture() {
		return handshakeFuture;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		// The promise is created when the handler joins the pipeline, before the connection
		// exists, so WebSocketClient can wait on it right after connect.
		handshakeFuture = ctx.newPromise();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		channel = ctx.channel();
		// The upgrade request goes out as soon as the socket is active.
		handshaker.handshake(channel);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		// Clearing the flag makes later timer ticks of Query do nothing on a dead channel.
		islogined = false;
		System.out.println("WebSocket Client " + index + " disconnected!");
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Until the upgrade completes, the only expected message is the aggregated HTTP reply.
		// finishHandshake throws if the reply refuses the upgrade, and exceptionCaught then fails
		// the promise.
		if (!handshaker.isHandshakeComplete()) {
			handshaker.finishHandshake(channel, (FullHttpResponse) msg);
			handshakeFuture.setSuccess();
			return;
		}
		if (msg instanceof CloseWebSocketFrame) {
			channel.close();
			return;
		}
		if (!(msg instanceof BinaryWebSocketFrame)) {
			return;
		}
		// The bytes are copied out because SimpleChannelInboundHandler releases the frame after
		// this method returns.
		ByteBuf content = ((BinaryWebSocketFrame) msg).content();
		byte[] data = new byte[content.readableBytes()];
		content.readBytes(data);
		CipherTool tool = new CipherTool(data);
		// A nonzero result means the frame could not be unwrapped, so it is dropped whole.
		if (tool.Decode() != 0) {
			System.out.println("CipherTool decode failed: " + index);
			return;
		}
		// destion holds the unwrapped bytes.
		ComCenterDataBuff.ComCenterMessage messages = ComCenterDataBuff.ComCenterMessage.parseFrom(tool.destion);
		for (ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage basemsg : messages.getMessagesList()) {
			// Ids without a handler yield null and are skipped. Unlike the server side, run() is
			// called whatever decode() returns, and nothing is sent back.
			serverBaseHandler handler = serverHandlerFactory.CreateServerHandler(basemsg, this);
			if (handler != null) {
				handler.decode();
				handler.run();
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		// A completed promise can't be failed again, so only a handshake still pending is marked
		// failed.
		if (!handshakeFuture.isDone()) {
			handshakeFuture.setFailure(cause);
		}
		ctx.close();
	}

	// 登录
	public void Login() {
		ComCenterDataBuff.Login.Builder login = ComCenterDataBuff.Login.newBuilder();
		// Each client logs in under its own name; index 3 becomes "test3".
		login.setUsername("test" + index);
		login.setPassword("test");
		Send(1001, login.build().toByteString());
	}

	// 监控startcallletter起的calllettercount个呼号
	public void AddMonitor() {
		ComCenterDataBuff.AddMonitor.Builder addmonitor = ComCenterDataBuff.AddMonitor.newBuilder();
		// Batches the letters startcallletter to startcallletter+count-1. With a count of 4500,
		// three frames go out carrying 2000, 2000 and 500 letters. clear() resets the builder so
		// no letter is sent twice.
		for (int i = 0; i < calllettercount; i++) {
			addmonitor.addCallLetters((startcallletter + i) + "");
			if (addmonitor.getCallLettersCount() >= MONITOR_BATCH || i == calllettercount - 1) {
				Send(1011, addmonitor.build().toByteString());
				addmonitor.clear();
			}
		}
	}

	// 取最后GPS, 上次的历史取完后再取最近一天的历史GPS
	public void Query() {
		// Nothing is asked until a login ack has set the flag.
		if (!islogined) {
			return;
		}
		ComCenterDataBuff.GetLastInfo.Builder lastinfo = ComCenterDataBuff.GetLastInfo.newBuilder();
		lastinfo.addCallLetters(callletter);
		lastinfo.setInfoType(2001);
		// Each request carries a fresh id. For client 7's first Query this is "7_1", and the
		// history request that follows gets "7_2".
		lastinfo.setSn(index + "_" + (++sn));
		Send(1013, lastinfo.build().toByteString());
		// An empty historysn means no history request is pending, so at most one history request
		// per client is in flight at a time.
		if (historysn.isEmpty()) {
			historysn = index + "_" + (++sn);
			long now = System.currentTimeMillis();
			ComCenterDataBuff.GetHistoryInfo.Builder history = ComCenterDataBuff.GetHistoryInfo.newBuilder();
			history.setCallLetter(callletter);
			history.setInfoType(2001);
			history.setStarttime(now - 86400000);
			history.setEndtime(now);
			history.setSn(historysn);
			Send(1014, history.build().toByteString());
		}
	}

	/**
	 * Wraps one message into a ComCenterMessage and then through CipherTool. Channel must already
	 * be set by channelActive.
	 */
	private void Send(int id, ByteString content) {
		ComCenterDataBuff.ComCenterMessage.Builder msg = ComCenterDataBuff.ComCenterMessage.newBuilder();
		msg.addMessagesBuilder().setId(id).setContent(content);
		CipherTool tool = new CipherTool(msg.build().toByteArray());
		// The flags are passed in the same positions as ComCenter.compress and ComCenter.encrypt
		// on the server side. A nonzero result drops the message without sending it.
		if (tool.Encode(true, true) == 0) {
			channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(tool.destion)));
		}
	}
}
