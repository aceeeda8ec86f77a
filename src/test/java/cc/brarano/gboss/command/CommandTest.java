package cc.brarano.gboss.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.activemq.ActiveMQManager;
import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverUnitLoginOut;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommandSend_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand_ACK;
import cc.brarano.gboss.comcenter.testtools.ActiveMQTestTool;
import cc.brarano.lib.util.SystemConfig;

import com.whalin.MemCached.MemCachedClient;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commands 1051 and JMX SendCommand through the running center: the queue each lands on, the
 * gateway replies, and the 18/21 answers. Gateways 2101-2110 and call letters of this run only.
 */
public class CommandTest {
	private static final String RUN = "P2" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	private static final int SMSPROXY = Integer.valueOf(SystemConfig.getHbaseProperties("smsproxy_id"));
	private static Connection connection;
	private static TestClient client;
	private static List<SendCommand_ACK> acks = new ArrayList<SendCommand_ACK>();

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
		ActiveMQTestTool.start();
		client = login();
	}

	public static TestClient login() throws Exception {
		TestClient client = new TestClient(CenterTestSupport.port("client_port"));
		client.send(1001, Login.newBuilder().setUsername("p2").setPassword("p2").build());
		assertNotNull(client.await(8001, 5000));
		return client;
	}

	/** The first command on the queue within 5 s whose sn or a call letter is key; others met on the way are dropped. */
	public static synchronized SendCommand take(String queue, String key) throws Exception {
		if (connection == null) {
			connection = new ActiveMQConnectionFactory(SystemConfig.getActiveMQProperty("url")).createConnection();
			connection.start();
		}
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			long deadline = System.currentTimeMillis() + 5000;
			BytesMessage msg;
			while ((msg = (BytesMessage) consumer.receive(Math.max(1, deadline - System.currentTimeMillis()))) != null) {
				byte[] data = new byte[(int) msg.getBodyLength()];
				msg.readBytes(data);
				SendCommand cmd = SendCommand.parseFrom(data);
				if (cmd.getSn().equals(key) || cmd.getCallLettersList().contains(key)) return cmd;
				if (System.currentTimeMillis() > deadline) break;
			}
			return null;
		} finally {
			session.close();
		}
	}

	/** The 8051 for this sn and call letter within millis, or null; other 8051s are kept for later calls. */
	private static SendCommand_ACK ack(String sn, String callletter, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			for (SendCommand_ACK ack : acks) {
				if (ack.getSn().equals(sn) && ack.getCallLetter().equals(callletter)) {
					acks.remove(ack);
					return ack;
				}
			}
			ComCenterBaseMessage msg = client.await(8051, Math.max(1, deadline - System.currentTimeMillis()));
			if (msg == null) return null;
			acks.add(SendCommand_ACK.parseFrom(msg.getContent()));
		}
	}

	/** How many sessions the ActiveMQ connection in the named field of owner (an object, or a class for a static field) has open. */
	public static int sessions(Object owner, String name) throws Exception {
		Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		Field sessions = ActiveMQConnection.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		return ((List<?>) sessions.get(field.get(owner instanceof Class ? null : owner))).size();
	}

	private static void send(String sn, int cmdid, int channel, String... callletters) {
		SendCommand.Builder cmd = SendCommand.newBuilder().setSn(sn).setCmdId(cmdid).addAllCallLetters(Arrays.asList(callletters)).addParams("p");
		if (channel > 0) cmd.setChannelId(channel);
		client.send(1051, cmd.build());
	}

	private static void assertQueued(String queue, String sn, String... callletters) throws Exception {
		SendCommand cmd = take(queue, sn);
		assertNotNull(queue, cmd);
		assertEquals(queue, Arrays.asList(callletters), cmd.getCallLettersList());
	}

	private static void memcache(String key, String value) {
		// an hour's expiry, so the keys of old runs go away
		new MemCachedClient().set(key, value, new Date(3600000));
	}

	@Test
	public void commandWithChannelAndGatewayReplies() throws Exception {
		int open = sessions(ActiveMQManager.activemq, "cmdconnection");
		String unit = RUN + "C", sn = unit + "-1";
		send(sn, 7, 2101, unit);
		assertQueued("cmd2101", sn, unit);
		ActiveMQTestTool.Write("cmdSendResponse", SendCommandSend_ACK.newBuilder().setCallLetter(unit).setSn(sn).setCmdId(7).build().toByteArray());
		ComCenterBaseMessage sent = client.await(8052, 5000);
		assertNotNull(sent);
		assertEquals(sn, SendCommandSend_ACK.parseFrom(sent.getContent()).getSn());
		ActiveMQTestTool.Write("cmdResponse", SendCommand_ACK.newBuilder().setRetcode(0).setCallLetter(unit).setSn(sn).setCmdId(7).build().toByteArray());
		assertEquals(0, ack(sn, unit, 5000).getRetcode());
		// the batch writer queues its commands too, and neither writer leaves its session open
		SendCommand batch = SendCommand.newBuilder().setSn(sn + "b").setCmdId(7).addCallLetters(unit).build();
		assertTrue(ActiveMQManager.activemq.WriteCommand(2112, new SendCommand[] { batch }));
		assertQueued("cmd2112", sn + "b", unit);
		for (long end = System.currentTimeMillis() + 5000; sessions(ActiveMQManager.activemq, "cmdconnection") > open && System.currentTimeMillis() < end;) Thread.sleep(50);
		assertTrue(sessions(ActiveMQManager.activemq, "cmdconnection") <= open);
	}

	@Test
	public void routingByMemcacheAndSmsGateways() throws Exception {
		String net = RUN + "N", both = RUN + "B", sms = RUN + "S", proxy = RUN + "P", nonet = RUN + "X", unknown = RUN + "U";
		memcache("base:" + net, "48");
		memcache("routing:" + net, "2102");
		memcache("base:" + both, "51");
		memcache("routing:" + both, "2103");
		memcache("sms:" + both, "2104");
		memcache("base:" + sms, "49");
		memcache("sms:" + sms, "2105");
		memcache("base:" + proxy, "49");
		memcache("base:" + nonet, "48");
		String sn = RUN + "-2";
		send(sn, 7, 0, net, both, sms, proxy, nonet, unknown);
		assertQueued("cmd2102", sn, net);
		assertQueued("cmd2103", sn, both);
		assertQueued("cmd2105", sn, sms);
		// no SMS gateway of its own: the SMS proxy, an SMS gateway, so on cmd_sm
		SendCommand toproxy = take("cmd_sm", sn);
		assertEquals(Arrays.asList(proxy), toproxy.getCallLettersList());
		assertEquals(SMSPROXY, toproxy.getChannelId());
		assertEquals(21, ack(sn, nonet, 5000).getRetcode());
		assertEquals(21, ack(sn, unknown, 5000).getRetcode());
		// a mobile SMS (0x4035) without channel goes to the SMS proxy whatever the unit's route
		send(sn + "b", 0x4035, 0, net);
		assertEquals(SMSPROXY, take("cmd_sm", sn + "b").getChannelId());
	}

	@Test
	public void loginsAndLogoutsChangeTheRoute() throws Exception {
		String both = RUN + "L", unknown = RUN + "M";
		memcache("base:" + both, "51");
		memcache("sms:" + both, "2106");
		client.send(1011, AddMonitor.newBuilder().addCallLetters(both).addCallLetters(unknown).build());
		assertNotNull(client.await(8011, 5000));
		loginout(both, 2107, 1);
		loginout(unknown, 2108, 1);
		send(RUN + "-3", 7, 0, both, unknown);
		assertQueued("cmd2107", RUN + "-3", both);
		assertQueued("cmd2108", RUN + "-3", unknown);
		// a logout from another gateway leaves the login; a net-only unit logged out has no route
		loginout(both, 2108, 0);
		loginout(unknown, 2108, 0);
		send(RUN + "-4", 7, 0, both, unknown);
		assertQueued("cmd2107", RUN + "-4", both);
		assertEquals(21, ack(RUN + "-4", unknown, 5000).getRetcode());
		// logged out of its net gateway, a unit with SMS falls back to its SMS gateway
		loginout(both, 2107, 0);
		send(RUN + "-5", 7, 0, both);
		assertQueued("cmd2106", RUN + "-5", both);
	}

	/** As the test tool's login button writes it; waits until the center has passed it on as 2004. */
	private static void loginout(String callletter, int gatewayid, int inorout) throws Exception {
		ActiveMQTestTool.Write("loginout", DeliverUnitLoginOut.newBuilder().setGatewayid(gatewayid).setCallLetter(callletter).setInorout(inorout).build().toByteArray());
		assertNotNull(client.await(2004, 5000));
	}

	@Test
	public void unansweredCommandTimesOutAndAnsweredOneDoesNot() throws Exception {
		String answered = RUN + "A", unanswered = RUN + "T";
		send(answered, 7, 2109, answered, answered + "2");
		assertQueued("cmd2109", answered, answered, answered + "2");
		for (String unit : new String[] { answered, answered + "2" }) {
			ActiveMQTestTool.Write("cmdResponse", SendCommand_ACK.newBuilder().setRetcode(0).setCallLetter(unit).setSn(answered).setCmdId(7).build().toByteArray());
			assertEquals(0, ack(answered, unit, 5000).getRetcode());
		}
		send(unanswered, 7, 2109, unanswered);
		assertQueued("cmd2109", unanswered, unanswered);
		int timeout = Integer.valueOf(SystemConfig.getSystemProperties("command_timeout"));
		assertEquals(18, ack(unanswered, unanswered, timeout + 5000).getRetcode());
		// the answered command was sent first, so its 18 would have come already
		assertNull(ack(answered, answered, 500));
		assertNull(ack(answered, answered + "2", 1));
	}

	@Test
	public void jmxSendCommandQueuesACommand() throws Exception {
		ObjectName name = new ObjectName("GBossComcenterMBean:name=Controller");
		String[] signature = { "java.lang.String", "java.lang.String", "int" };
		String unit = RUN + "J";
		Object ok = ManagementFactory.getPlatformMBeanServer().invoke(name, "SendCommand", new Object[] { unit + ";" + unit + "2", "0x1234", 2110 }, signature);
		assertTrue((Boolean) ok);
		SendCommand cmd = take("cmd2110", unit);
		assertNotNull(cmd);
		assertEquals(Arrays.asList(unit, unit + "2"), cmd.getCallLettersList());
		assertEquals(65535, cmd.getCmdId());
		assertEquals(Arrays.asList("1234", "0"), cmd.getParamsList());
		// text content goes as its hex; an SMS gateway gets cmd_sm and the flag "1"
		ManagementFactory.getPlatformMBeanServer().invoke(name, "SendCommand", new Object[] { unit + "S", "AB", SMSPROXY }, signature);
		assertEquals(Arrays.asList("4142", "1"), take("cmd_sm", unit + "S").getParamsList());
		assertFalse((Boolean) ManagementFactory.getPlatformMBeanServer().invoke(name, "SendCommand", new Object[] { unit, "0x123", 2110 }, signature));
	}
}
