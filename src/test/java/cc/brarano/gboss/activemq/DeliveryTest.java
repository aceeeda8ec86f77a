/*
 * Runs against a center and an ActiveMQ test tool that are started once for the class. The first
 * test subscribes three logged-in clients in different ways and writes one message per topic
 * through the tool. It then checks who receives what, that the tool's write sessions are closed
 * again, and that the gateways learnt from the messages route a later command. The second test
 * drives InfoWriter directly on its own connection and reads back what it puts on the topic and
 * queue named after it.
 */
package cc.brarano.gboss.activemq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverFault;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverGPS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverOperateData;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverSMS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverTravel;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverUnitLoginOut;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.FaultInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.OperateData;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.ShortMessage;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.TravelInfo;
import cc.brarano.gboss.comcenter.testtools.ActiveMQTestTool;
import cc.brarano.gboss.command.CommandTest;
import cc.brarano.lib.util.SystemConfig;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live delivery: messages on the ActiveMQ topics, shaped as the test tool's buttons write them,
 * reach the subscribed clients of the running center and set the units' gateways.
 */
public class DeliveryTest {
	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
		ActiveMQTestTool.start();
	}

	/** The first message with this id carrying the call letter within 5 s, or null; others of the id are dropped. */
	private static ComCenterBaseMessage await(TestClient client, int id, String callletter) throws Exception {
		// One deadline covers the whole wait, so messages skipped for another call letter cannot
		// stretch it past 5 s; Math.max keeps each single wait at least 1 ms.
		long deadline = System.currentTimeMillis() + 5000;
		ComCenterBaseMessage msg;
		while ((msg = client.await(id, Math.max(1, deadline - System.currentTimeMillis()))) != null) {
			// The call letter is found as a substring of the raw content decoded as UTF-8, since a
			// protobuf string field is stored as its UTF-8 bytes.
			if (msg.getContent().toStringUtf8().contains(callletter)) return msg;
		}
		return null;
	}

	@Test
	public void topicsReachSubscribedClients() throws Exception {
		// A fresh unit per run, made from the current time in base 36, so messages left from
		// earlier runs cannot match. alarmunit is a second unit sent on another gateway.
		String unit = "P2D" + Long.toString(System.currentTimeMillis(), 36).toUpperCase(), alarmunit = unit + "A";
		// byletter subscribes to unit, allunit to every unit for ids 2001 to 2007, and other to
		// nothing.
		TestClient byletter = CommandTest.login(), allunit = CommandTest.login(), other = CommandTest.login();
		byletter.send(1011, AddMonitor.newBuilder().addCallLetters(unit).build());
		allunit.send(1011, AddMonitor.newBuilder().addCallLetters("ALLUNIT").addAllInfotypes(Arrays.asList(2001, 2002, 2003, 2004, 2005, 2006, 2007)).build());
		// The 8011 replies are awaited before any write, so no delivery can arrive before a client
		// is subscribed.
		assertNotNull(byletter.await(8011, 5000));
		assertNotNull(allunit.await(8011, 5000));
		// Session count before the writes, compared with the count after them.
		int open = CommandTest.sessions(ActiveMQTestTool.class, "writeconnection");
		// the alarm button writes a DeliverGPS; gateway type 0 is the NetGateway box checked
		ActiveMQTestTool.Write("alarm", DeliverGPS.newBuilder().setGatewayid(2122).setGatewaytype(0).setGpsinfo(GpsInfo.newBuilder().setCallLetter(alarmunit)).build().toByteArray());
		// Only the ALLUNIT subscription covers alarmunit.
		assertNotNull(await(allunit, 2007, alarmunit));
		// A different gateway from alarmunit's 2122, so the command check can tell the two units
		// apart.
		int gw = 2121;
		ActiveMQTestTool.Write("gps", DeliverGPS.newBuilder().setGatewayid(gw).setGatewaytype(0).setGpsinfo(GpsInfo.newBuilder().setCallLetter(unit)).build().toByteArray());
		ActiveMQTestTool.Write("operateData", DeliverOperateData.newBuilder().setGatewayid(gw).setGatewaytype(0).setData(OperateData.newBuilder().setCallLetter(unit)).build().toByteArray());
		ActiveMQTestTool.Write("sm", DeliverSMS.newBuilder().setGatewayid(gw).setGatewaytype(0).setMsg(ShortMessage.newBuilder().setCallLetter(unit).setMsg("p2")).build().toByteArray());
		ActiveMQTestTool.Write("loginout", DeliverUnitLoginOut.newBuilder().setGatewayid(gw).setCallLetter(unit).setInorout(1).build().toByteArray());
		ActiveMQTestTool.Write("travel", DeliverTravel.newBuilder().setGatewayid(gw).setGatewaytype(0).setTravelinfo(TravelInfo.newBuilder().setCallLetter(unit)).build().toByteArray());
		ActiveMQTestTool.Write("fault", DeliverFault.newBuilder().setGatewayid(gw).setGatewaytype(0).setFaultinfo(FaultInfo.newBuilder().setCallLetter(unit).addFaultCode("P0301")).build().toByteArray());
		ActiveMQTestTool.Write("alarm", DeliverGPS.newBuilder().setGatewayid(gw).setGatewaytype(0).setGpsinfo(GpsInfo.newBuilder().setCallLetter(unit)).build().toByteArray());
		// Each of the seven writes must reach both subscriptions, one id per write.
		for (int id = 2001; id <= 2007; id++) {
			assertNotNull("by call letter " + id, await(byletter, id, unit));
			assertNotNull("ALLUNIT " + id, await(allunit, id, unit));
		}
		// other logged in but subscribed to nothing, so it must have received nothing at all.
		assertEquals(Collections.emptyList(), other.drain());
		// each write closes its session
		assertEquals(open, CommandTest.sessions(ActiveMQTestTool.class, "writeconnection"));
		// the readers set the units' gateways, so a command without channel finds them
		byletter.send(1051, SendCommand.newBuilder().setSn(unit).setCmdId(7).addCallLetters(unit).addCallLetters(alarmunit).build());
		// The command names both units, but each gateway's output holds only its own unit: cmd2121
		// gets unit and cmd2122 gets alarmunit.
		assertEquals(Arrays.asList(unit), CommandTest.take("cmd" + gw, unit).getCallLettersList());
		assertEquals(Arrays.asList(alarmunit), CommandTest.take("cmd2122", unit).getCallLettersList());
		byletter.close();
		allunit.close();
		other.close();
	}

	private static byte[] body(MessageConsumer consumer) throws Exception {
		// If nothing arrives, receive returns null after 5 s, and the call on it fails the test.
		BytesMessage msg = (BytesMessage) consumer.receive(5000);
		byte[] data = new byte[(int) msg.getBodyLength()];
		msg.readBytes(data);
		return data;
	}

	@Test
	public void infoWriterSendsListsToTopicsAndMessagesToQueues() throws Exception {
		// A name unique to this run, used for both the topic and the queue.
		String name = "p2w" + System.currentTimeMillis();
		Connection connection = new ActiveMQConnectionFactory(SystemConfig.getActiveMQProperty("url")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Both consumers exist before the writes, since a non-durable topic subscriber gets
			// only messages published after it subscribes.
			MessageConsumer topic = session.createConsumer(session.createTopic(name)), queue = session.createConsumer(session.createQueue(name));
			InfoWriter writer = new InfoWriter(name, connection);
			// A list of byte arrays goes to the topic as one message per element, in list order.
			assertTrue(writer.WriteMessage(new ArrayList<byte[]>(Arrays.asList("p2a".getBytes(), "p2b".getBytes()))));
			assertArrayEquals("p2a".getBytes(), body(topic));
			assertArrayEquals("p2b".getBytes(), body(topic));
			ComCenterBaseMessage msg = ComCenterBaseMessage.newBuilder().setId(2001).setContent(ByteString.copyFromUtf8("p2c")).build();
			// An array of base messages goes to the queue, each message as its serialized bytes.
			assertTrue(writer.WriteMessage(new ComCenterBaseMessage[] { msg }));
			assertArrayEquals(msg.toByteArray(), body(queue));
			// only the test's own session is left open
			assertEquals(1, CommandTest.sessions(writer, "connection"));
			connection.close();
			// With the shared connection closed, WriteMessage reports false rather than throwing.
			assertFalse(writer.WriteMessage(new ComCenterBaseMessage[] { msg }));
		} finally {
			// Closing an already closed JMS connection does nothing, so this second close only
			// covers the failure paths.
			connection.close();
		}
	}
}
