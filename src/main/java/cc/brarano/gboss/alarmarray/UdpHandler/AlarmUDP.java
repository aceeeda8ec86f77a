/*
 * Sends and receives datagrams on one IPv4 multicast group and port. Start must succeed before
 * MultiCast is called. Start finds the interface, binds the send channel on an ephemeral port and
 * the receive channel on the group port, then joins the group. Received packets pass through
 * SelfFilter, which uses the send channel's port, to AlarmUDPHandler.
 */
package cc.brarano.gboss.alarmarray.UdpHandler;

import cc.brarano.lib.util.SystemConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.InternetProtocolFamily;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.List;

/**
 * The multicast group shared by the centers. One channel is bound to the group's port and joined
 * to the group, another sends from a port of its own; loopback stays on so centers on one host hear
 * each other, and a center's own datagrams are dropped by their source address.
 */
public class AlarmUDP
{
	private String multicastip;
	private int port;
	/**
	 * These fields are null until Start runs, and MultiCast and SelfFilter both rely on them.
	 */
	private InetSocketAddress groupaddress = null;
	private NioDatagramChannel recvchannel = null;
	private NioDatagramChannel sendchannel = null;

	public AlarmUDP(String multicastip, int port)
	{
		this.multicastip = multicastip;
		this.port = port;
	}

	public boolean Start()
	{
		try
		{
			groupaddress = new InetSocketAddress(multicastip, port);
			NetworkInterface iface = GetInterface();
			// 发送与接收各用一个线程, 接收线程中应答组播时可等待发送结果
			sendchannel = Bind(iface, 0, new ChannelInboundHandlerAdapter());
			recvchannel = Bind(iface, port, new ChannelInitializer<NioDatagramChannel>() {
				@Override
				protected void initChannel(NioDatagramChannel ch) {
					ch.pipeline().addLast(new SelfFilter(), new AlarmUDPHandler());
				}
			});
			// The receive channel joins the group on the same interface that the outgoing
			// datagrams use, and sync waits until the join is done.
			recvchannel.joinGroup(groupaddress, iface).sync();
			System.out.println("alarm multicast " + groupaddress + " on " + iface.getName());
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean MultiCast(byte[] content)
	{
		try
		{
			// The caller is blocked until the write completes, so the result reports whether the
			// datagram was actually sent, not just queued.
			ChannelFuture future = sendchannel.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(content), groupaddress)).awaitUninterruptibly();
			if (!future.isSuccess()) future.cause().printStackTrace();
			return future.isSuccess();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private NioDatagramChannel Bind(NetworkInterface iface, int bindport, ChannelHandler handler) throws InterruptedException
	{
		Bootstrap bootstrap = new Bootstrap();
		// Each channel gets its own single-thread event loop, so a receive handler waiting on
		// MultiCast does not block the loop that performs the send.
		bootstrap.group(new NioEventLoopGroup(1))
			.channelFactory(new ChannelFactory<NioDatagramChannel>() {
				@Override
				public NioDatagramChannel newChannel() {
					// The channel is built for IPv4 explicitly, because the multicast options and
					// the group address are IPv4.
					return new NioDatagramChannel(InternetProtocolFamily.IPv4);
				}
			})
			.option(ChannelOption.SO_REUSEADDR, true)
			.option(ChannelOption.IP_MULTICAST_IF, iface)
			.option(ChannelOption.IP_MULTICAST_LOOP_DISABLED, false)
			.handler(handler);
		// sync waits for the bind, so a port that is in use raises an exception and Start returns
		// false.
		return (NioDatagramChannel) bootstrap.bind(bindport).sync().channel();
	}

	// alarm.properties 的 multicastinterface 指定网卡名, 未配置时取路由到组播地址的网卡
	private NetworkInterface GetInterface() throws Exception
	{
		String name = SystemConfig.getAlarmProperties("multicastinterface");
		// A configured interface name takes priority over route lookup.
		if (name != null && !name.isEmpty())
			return NetworkInterface.getByName(name);
		try (DatagramSocket socket = new DatagramSocket())
		{
			// Connecting a UDP socket sends nothing. It only picks the route, so the local address
			// it reports belongs to the interface facing the group.
			socket.connect(groupaddress);
			return NetworkInterface.getByInetAddress(socket.getLocalAddress());
		}
	}

	/**
	 * Drops the datagrams this center sent itself and hands on the others.
	 */
	private class SelfFilter extends MessageToMessageDecoder<DatagramPacket>
	{
		@Override
		protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out) throws Exception
		{
			InetSocketAddress sender = packet.sender();
			// A datagram is dropped only when it came from this center's sending port and from an
			// address of a local interface. Another center on the same host sends from a different
			// port, so it still gets through.
			if (sender.getPort() == sendchannel.localAddress().getPort() && NetworkInterface.getByInetAddress(sender.getAddress()) != null)
				return;
			// The decoder releases the input packet after decode returns, so retain keeps it alive
			// for the next handler.
			out.add(packet.retain());
		}
	}
}
