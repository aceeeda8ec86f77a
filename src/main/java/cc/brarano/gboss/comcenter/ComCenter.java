/*
 * Entry point of the communication center. It configures logging, then creates and starts the
 * command, client, HBase, alarm, ZooKeeper, ActiveMQ and JMX parts in a fixed order. After that it
 * opens three servers that share one boss thread and one worker group: client WebSocket, seat
 * WebSocket and InterProtocol. The static settings are read once, when the class loads, and the
 * code sending to clients reads compress and encrypt from here.
 */
package cc.brarano.gboss.comcenter;

import cc.brarano.gboss.Log.LogManager;
import cc.brarano.gboss.activemq.ActiveMQManager;
import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.websocket.SeatWebSocketServerHandler;
import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.command.CommandManager;
import cc.brarano.gboss.comcenter.interprotocol.CenterServerHandler;
import cc.brarano.gboss.comcenter.jmxtool.JmxManager;
import cc.brarano.gboss.comcenter.websocket.WebSocketServerHandler;
import cc.brarano.gboss.hbase.HbaseClientManager;
import cc.brarano.gboss.memcache.MemcacheManager;
import cc.brarano.interprotocol.InterProtocolDecoder;
import cc.brarano.interprotocol.InterProtocolEncoder;
import cc.brarano.lib.util.SystemConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

/**
 * The communication center: starts the managers, then the client WebSocket server, the seat
 * WebSocket server and the InterProtocol server, each on the port of its setting.
 */
public class ComCenter {
	// 本中心的名称, 多个中心时各不相同
	public static String systemname = SystemConfig.getSystemProperties("systemname");
	// 发给客户端的报文是否压缩、加密
	public static boolean compress = Boolean.valueOf(SystemConfig.getSystemProperties("compress"));
	/**
	 * Boolean.valueOf gives true only for "true" in any case, so a missing or different setting
	 * means off.
	 */
	public static boolean encrypt = Boolean.valueOf(SystemConfig.getSystemProperties("encrypt"));
	
	public static void main(String[] args) throws Exception {
		LogManager.init();
		MemcacheManager.start();
		
		// Each singleton is assigned before it is started, because other parts reach it through
		// the static field.
		CommandManager.commandmanager = new CommandManager("CommandManager");
		CommandManager.commandmanager.start();
		CenterClientManager.clientManager = new CenterClientManager();
		CenterClientManager.clientManager.start();
		
		HbaseClientManager.hbaseclientmanager = new HbaseClientManager();
		HbaseClientManager.hbaseclientmanager.start();
		// 选举与其他中心的坐席要用到报警管理的坐席表, 所以先建报警管理
		ZooKeeperAlarm.zookeeperalarm = new ZooKeeperAlarm();
		AlarmManager.alarmmanager = new AlarmManager();
		AlarmManager.alarmmanager.init();
		ZooKeeperAlarm.zookeeperalarm.init();
		
		// The message consumer starts after the alarm and client managers exist, since incoming
		// messages are handed to them.
		ActiveMQManager.activemq = new ActiveMQManager();
		ActiveMQManager.activemq.start();
		
		new JmxManager(Integer.valueOf(SystemConfig.getSystemProperties("jmx_port"))).start();
		
		// One boss thread accepts connections for all three servers. The worker group uses Netty's
		// default thread count.
		EventLoopGroup bossgroup = new NioEventLoopGroup(1);
		EventLoopGroup workergroup = new NioEventLoopGroup();
		try {
			int clientport = Integer.valueOf(SystemConfig.getSystemProperties("client_port"));
			// Only the client server's channel is kept, because its close is what ends main.
			Channel clientchannel = Bind(bossgroup, workergroup, clientport, WebSocketInitializer(false));
			System.out.println("client websocket started at port " + clientport + '.');
			
			int seatport = Integer.valueOf(SystemConfig.getSystemProperties("seat_port"));
			Bind(bossgroup, workergroup, seatport, WebSocketInitializer(true));
			System.out.println("seat websocket started at port " + seatport + '.');
			
			int interport = Integer.valueOf(SystemConfig.getSystemProperties("inter_port"));
			Bind(bossgroup, workergroup, interport, new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline pipeline = ch.pipeline();
					// 超过180秒没有心跳或其他报文则断开
					pipeline.addLast(new ReadTimeoutHandler(180));
					pipeline.addLast(new InterProtocolDecoder());
					pipeline.addLast(new InterProtocolEncoder(compress, encrypt));
					// 编解码通过pipeline().last()取得此处理类, 必须在最后
					pipeline.addLast(new CenterServerHandler());
				}
			});
			System.out.println("interprotocol started at port " + interport + '.');
			
			System.out.println("ComCenter " + systemname + " started.");
			// main blocks here until the client WebSocket server closes. The finally block then
			// shuts down both groups, which stops the other two servers as well.
			clientchannel.closeFuture().sync();
		} finally {
			bossgroup.shutdownGracefully();
			workergroup.shutdownGracefully();
		}
	}
	
	private static Channel Bind(EventLoopGroup bossgroup, EventLoopGroup workergroup, int port, ChannelInitializer<SocketChannel> initializer) throws InterruptedException {
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossgroup, workergroup)
			.channel(NioServerSocketChannel.class)
			.childHandler(initializer);
		// sync waits for the bind, so a port in use throws and main exits through the finally
		// block.
		return bootstrap.bind(port).sync().channel();
	}
	
	// 客户端与坐席的WebSocket服务, 每个连接一个处理类
	private static ChannelInitializer<SocketChannel> WebSocketInitializer(final boolean seat) {
		return new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				pipeline.addLast(new HttpServerCodec());
				// The HTTP handshake request is gathered into one message of at most 65536 bytes
				// before the WebSocket handler sees it.
				pipeline.addLast(new HttpObjectAggregator(65536));
				// Netty's protocol handler completes the upgrade on path /websocket and handles
				// ping and close frames. Only data frames reach the handler after it.
				pipeline.addLast(new WebSocketServerProtocolHandler("/websocket"));
				// A fresh handler is made for each connection. The seat flag, fixed when the
				// initializer was built, picks the seat handler or the client handler.
				pipeline.addLast(seat ? new SeatWebSocketServerHandler() : new WebSocketServerHandler());
			}
		};
	}
}
