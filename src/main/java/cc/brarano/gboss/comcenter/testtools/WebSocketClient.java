/*
 * Drives one stress-test connection on an event loop group shared by all instances. run() blocks
 * the caller until both the TCP connect and the WebSocket handshake finish, or throws if either
 * fails. It then sends the login and schedules the handler's Query once a second on the channel's
 * own event loop. Stop() cancels that schedule and closes the socket.
 */
package cc.brarano.gboss.comcenter.testtools;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One stress client: run() connects, logs in and asks every second for last information and
 * history; Stop() closes it.
 */
public class WebSocketClient {
	// 所有客户端共用的线程
	private static EventLoopGroup group = new NioEventLoopGroup();
	// AddMonitor的应答带所有监控的呼号, 监控多时超过默认的65536
	private static final int MAXFRAMELENGTH = 16 * 1024 * 1024;

	private final URI uri;
	private final long startcallletter;
	private final int calllettercount;
	private final int index;
	/**
	 * Set only once run() has connected; Stop() checks it for null.
	 */
	private Channel channel = null;
	private ScheduledFuture<?> timer = null;

	public WebSocketClient(URI uri, long startcallletter, int calllettercount, int index) {
		this.uri = uri;
		this.startcallletter = startcallletter;
		this.calllettercount = calllettercount;
		this.index = index;
	}

	public void run() throws Exception {
		// getPort() returns -1 when the URI has no explicit port, so the port falls back to 80.
		int port = uri.getPort() == -1 ? 80 : uri.getPort();
		// The handshaker uses version 13 with no subprotocol, no extensions and the 16 MB frame
		// limit. One handler serves this channel and keeps this client's login and history state.
		final WebSocketClientHandler handler = new WebSocketClientHandler(
				WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false,
						new DefaultHttpHeaders(), MAXFRAMELENGTH),
				startcallletter, calllettercount, index);

		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(group)
			.channel(NioSocketChannel.class)
			.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// The aggregator joins the handshake reply into the FullHttpResponse that the
					// handler casts to when it finishes the handshake.
					ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(8192), handler);
				}
			});
		// sync() waits for the connect and rethrows its failure.
		channel = bootstrap.connect(uri.getHost(), port).sync().channel();
		// The handler completes this promise after the handshake reply, or fails it in
		// exceptionCaught. Sending the login before this point would go out on a connection that
		// has not yet been upgraded.
		handler.handshakeFuture().sync();
		// 登录成功后LoginACKHandler添加监控
		handler.Login();
		// Running Query on the channel's own event loop puts it on the same thread as
		// channelRead0. The ack handlers' updates to islogined and historysn are therefore never
		// concurrent with Query. The first call comes after one second.
		timer = channel.eventLoop().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handler.Query();
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * The null checks let Stop run even when run() failed before connecting or before scheduling.
	 */
	public void Stop() {
		if (timer != null) {
			timer.cancel(false);
		}
		if (channel != null) {
			channel.writeAndFlush(new CloseWebSocketFrame());
			channel.close();
		}
	}
}
