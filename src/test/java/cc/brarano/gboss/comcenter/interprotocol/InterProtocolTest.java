/*
 * Runs a Netty TCP client against the started center's inter_port, with the project's
 * InterProtocol decoder and encoder ahead of a Client handler. Each test connects and logs in with
 * a BCD clock stamp and the client's RSA public key. On a successful ack, the Client decrypts its
 * DES key from the ack. The Client queues every packet it receives, so the test thread pulls
 * replies by message id through await. The tests cover heartbeats, a message 16 batch of protobuf
 * requests, a delivery through CenterClientManager, and a login refused with result 27 for a clock
 * three hours off.
 */
package cc.brarano.gboss.comcenter.interprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cc.brarano.gboss.comcenter.CenterClientManager;
import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverUnitLoginOut;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.interprotocol.InterProtocolDecoder;
import cc.brarano.interprotocol.InterProtocolEncoder;
import cc.brarano.interprotocol.InterProtocolHandler;
import cc.brarano.interprotocol.InterProtocolInfo;
import cc.brarano.lib.util.Util;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An InterProtocol TCP client built on the project's own codec, as the center's pipeline is. */
public class InterProtocolTest {
	/**
	 * One event loop thread is shared by every client of the class and shut down in stop.
	 */
	private static NioEventLoopGroup group = new NioEventLoopGroup(1);

	/** The client side: takes the RSA-wrapped DES key of the login ack and keeps every packet it gets. */
	static class Client extends InterProtocolHandler {
		/**
		 * A fresh 1024-bit key pair per client: the public half goes out in login and the private
		 * half opens the ack.
		 */
		final KeyPair rsa;
		/**
		 * Filled on the event loop thread and drained by await on the test thread; the blocking
		 * queue hands packets between the two.
		 */
		final BlockingQueue<InterProtocolInfo> received = new LinkedBlockingQueue<InterProtocolInfo>();
		Channel channel;

		Client() throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			rsa = generator.generateKeyPair();
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, InterProtocolInfo recv) throws Exception {
			// The base handler sees the packet before it is queued for the test.
			super.channelRead0(ctx, recv);
			received.add(recv);
		}

		@Override
		protected void ProcessLoginAck(InterProtocolInfo recv) throws Exception {
			// On a refused login, such as 27, no DES key is set and islogined stays false.
			if (recv.result != 0) return;
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			// Bytes 32 to 159 are 128 bytes, exactly one RSA block for a 1024-bit key.
			initDES(cipher.doFinal(Arrays.copyOfRange(recv.content, 32, 160)));
			islogined = true;
		}

		@Override
		protected void ProcessLogin(InterProtocolInfo recv) {
		}

		@Override
		protected void ProcessNormal(InterProtocolInfo recv) {
		}

		/**
		 * Each poll waits up to 5 s, and packets with another id are discarded for good, so awaits
		 * must be made in the order replies arrive.
		 */
		InterProtocolInfo await(int msgid) throws InterruptedException {
			InterProtocolInfo info;
			do {
				info = received.poll(5, TimeUnit.SECONDS);
				assertNotNull("no packet " + Integer.toHexString(msgid), info);
			} while (info.msgId != msgid);
			return info;
		}

		/**
		 * Only writes; the caller flushes, so several packets can leave in one write.
		 */
		void send(int msgid, int sequenceno, byte[] content) {
			channel.write(packet(msgid, sequenceno, content));
		}

		/**
		 * Fills a 230-byte login body: name at 0, user at 32, the 7-byte BCD stamp at 47, password
		 * at 54, the modulus ending at 198 and the exponent ending at 230. It then waits for the
		 * 0x80000001 ack.
		 */
		InterProtocolInfo login(long clockoffset) throws Exception {
			byte[] content = new byte[230];
			put(content, 0, "p1test".getBytes());
			put(content, 32, "user".getBytes());
			// The 14-digit yyyyMMddHHmmss stamp becomes 7 BCD bytes, shifted by clockoffset
			// milliseconds from now.
			put(content, 47, Util.str2bcd(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockoffset))));
			put(content, 54, "password".getBytes());
			RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
			byte[] modulus = key.getModulus().toByteArray();
			byte[] exponent = key.getPublicExponent().toByteArray();
			// A 1024-bit modulus with its top bit set gives 129 bytes with a leading zero from
			// toByteArray, so it fills bytes 69 to 197.
			put(content, 198 - modulus.length, modulus);
			put(content, 230 - exponent.length, exponent);
			channel.writeAndFlush(packet(1, 1, content));
			return await(0x80000001);
		}
	}

	private static void put(byte[] dest, int offset, byte[] src) {
		System.arraycopy(src, 0, dest, offset, src.length);
	}

	private static InterProtocolInfo packet(int msgid, int sequenceno, byte[] content) {
		InterProtocolInfo info = new InterProtocolInfo();
		info.msgId = msgid;
		info.sequenceNo = sequenceno;
		info.content = content;
		return info;
	}

	private static Client connect() throws Exception {
		final Client client = new Client();
		client.channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// The Client is last, so it receives decoded InterProtocolInfo objects.
						ch.pipeline().addLast(new InterProtocolDecoder(), new InterProtocolEncoder(true, true), client);
					}
				}).connect("127.0.0.1", CenterTestSupport.port("inter_port")).sync().channel();
		return client;
	}

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
	}

	@AfterClass
	public static void stop() {
		group.shutdownGracefully();
	}

	@Test
	public void loginBeatAndRequests() throws Exception {
		Client client = connect();
		try {
			assertEquals(0, client.login(0).result);
			client.send(3, 2, "12345678".getBytes());
			client.channel.flush();
			// The heartbeat answer carries the sent payload with its two 4-byte halves swapped.
			assertArrayEquals("56781234".getBytes(), client.await(0x80000003).content);
			// one message 16 carrying several requests, each answered in its own message 16
			ComCenterMessage.Builder requests = ComCenterMessage.newBuilder();
			requests.addMessagesBuilder().setId(1001).setContent(Login.newBuilder().setUsername("user").setPassword("pass").build().toByteString());
			requests.addMessagesBuilder().setId(1011).setContent(AddMonitor.newBuilder().addCallLetters("P1TCP1").build().toByteString());
			requests.addMessagesBuilder().setId(2000).setContent(GetLastInfo.newBuilder().addCallLetters("P1TCP1").addCallLetters("P1TCP2").setInfoType(2004).build().toByteString());
			client.send(16, 3, requests.build().toByteArray());
			client.channel.flush();
			// Answers are read in order: the 8001 login ack, then 8011, then one message 16
			// holding a DeliverUnitLoginOut per call letter.
			assertEquals(0, Login_ACK.parseFrom(answer(client, 8001).getContent()).getRetcode());
			answer(client, 8011);
			ComCenterMessage samples = ComCenterMessage.parseFrom(client.await(16).content);
			Set<String> callletters = new HashSet<String>();
			for (ComCenterBaseMessage msg : samples.getMessagesList()) callletters.add(DeliverUnitLoginOut.parseFrom(msg.getContent()).getCallLetter());
			assertEquals(new HashSet<String>(Arrays.asList("P1TCP1", "P1TCP2")), callletters);
			// a delivery to a subscribed call letter goes out through the client's send queue
			CenterClientManager.clientManager.DeliverClient("P1TCP1", 2001, "P1TCP1:2001".getBytes());
			assertEquals("P1TCP1:2001", answer(client, 2001).getContent().toStringUtf8());
		} finally {
			client.channel.close().sync();
		}
	}

	private static ComCenterBaseMessage answer(Client client, int id) throws Exception {
		// Only the first base message of the next message 16 is checked.
		ComCenterBaseMessage msg = ComCenterMessage.parseFrom(client.await(16).content).getMessages(0);
		assertEquals(id, msg.getId());
		return msg;
	}

	@Test
	public void stampOffByHoursGets27AndPacketsMayArriveTogether() throws Exception {
		Client client = connect();
		try {
			// 3 * 3600 * 1000 ms puts the stamp three hours ahead.
			assertEquals(27, client.login(3 * 3600 * 1000).result);
			// two heartbeats in one write are both answered
			client.send(3, 4, "aabb".getBytes());
			client.send(3, 5, "ccdd".getBytes());
			client.channel.flush();
			// Sequence numbers 4 then 5 show that both packets of the single write are answered in
			// order.
			assertEquals(4, client.await(0x80000003).sequenceNo);
			assertEquals(5, client.await(0x80000003).sequenceNo);
		} finally {
			client.channel.close().sync();
		}
	}
}
