/*
 * Drives the running center through TestClient connections and through
 * CenterClientManager.clientManager.DeliverClient, which pushes data into the center in-process.
 * Each test opens its own WebSocket client and sends requests such as 1001, 1011 or 1012. It then
 * checks the reply whose id is 7000 higher (8001, 8011, 8012) or the data messages delivered.
 * Delivery checks end with a unique mark on P1MARK, so a test knows when its earlier deliveries
 * have arrived and can then look at what else came in.
 */
package cc.brarano.gboss.comcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverGPS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.RemoveMonitor;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.RemoveMonitor_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sessions, subscriptions and sample delivery over the client WebSocket. */
public class SessionTest {
	/**
	 * Counts marks across all deliver calls in the JVM, so each mark text is unique and the wait
	 * in deliver cannot stop on a leftover mark from an earlier call; the first call sends
	 * P1MARK:1.
	 */
	private static int marks = 0;

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
	}

	/**
	 * Takes the first untaken message with this id within five seconds and fails the test with "no
	 * <id>" when none arrives; other messages stay queued for later ack or drain calls.
	 */
	private static ComCenterBaseMessage ack(TestClient client, int id) throws InterruptedException {
		ComCenterBaseMessage ack = client.await(id, 5000);
		assertNotNull("no " + id, ack);
		return ack;
	}

	/**
	 * Sends an AddMonitor (1011) and parses its 8011 reply; loginBeatLogout calls it with no call
	 * letters and clearold false just to read the call letters in the reply.
	 */
	private static AddMonitor_ACK add(TestClient client, boolean clearold, Integer[] types, String... callletters) throws Exception {
		client.send(1011, AddMonitor.newBuilder().addAllCallLetters(Arrays.asList(callletters))
				.addAllInfotypes(Arrays.asList(types)).setClearold(clearold).build());
		return AddMonitor_ACK.parseFrom(ack(client, 8011).getContent());
	}

	/** Delivers each "callletter:type" as the ActiveMQ readers do, then a mark on P1MARK; answers what came before the mark. */
	private static Set<String> deliver(TestClient client, String... items) throws Exception {
		for (String item : items) {
			String[] part = item.split(":");
			// Each item's own text is the payload, so a received message's content tells which
			// call letter and type got through; "P1SUB1:2001" becomes DeliverClient("P1SUB1",
			// 2001, ...).
			CenterClientManager.clientManager.DeliverClient(part[0], Integer.valueOf(part[1]), item.getBytes());
		}
		String mark = "P1MARK:" + (++marks);
		// The mark only comes back if the client is subscribed to P1MARK, so every test that calls
		// deliver adds P1MARK first; otherwise ack fails after five seconds.
		CenterClientManager.clientManager.DeliverClient("P1MARK", 2004, mark.getBytes());
		while (!ack(client, 2004).getContent().toStringUtf8().equals(mark)) ;
		Set<String> got = new HashSet<String>();
		// drain takes whatever is left once the marks are consumed, including any untaken message
		// of another id.
		for (ComCenterBaseMessage msg : client.drain()) got.add(msg.getContent().toStringUtf8());
		return got;
	}

	@Test
	public void loginBeatLogout() throws Exception {
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			client.send(1001, Login.newBuilder().setUsername("user").setPassword("pass").build());
			assertEquals(0, Login_ACK.parseFrom(ack(client, 8001).getContent()).getRetcode());
			// seat id and call letters are optional; ALLUNIT is not taken at login
			client.send(1001, Login.newBuilder().setUsername("user2").setPassword("pass").setSeatid("s1")
					.addCallLetters("P1SESS1").addCallLetters("ALLUNIT").build());
			Login_ACK login = Login_ACK.parseFrom(ack(client, 8001).getContent());
			assertEquals(0, login.getRetcode());
			assertEquals("user2", login.getUsername());
			// Reading the subscriptions back shows which call letters the second login took:
			// P1SESS1 only.
			assertEquals(Arrays.asList("P1SESS1"), add(client, false, new Integer[0]).getCallLettersList());
			// Both requests carry empty bodies; the test checks only that replies 8003 and 8002
			// arrive.
			client.send(1003, ByteString.EMPTY);
			ack(client, 8003);
			client.send(1002, ByteString.EMPTY);
			ack(client, 8002);
		}
	}

	@Test
	public void unparsableBodyGets25() throws Exception {
		// A lone 0xFF byte starts a protobuf varint whose continuation bit runs past the end, so
		// no message type can parse it; each of the three requests expects retcode 25.
		ByteString bad = ByteString.copyFrom(new byte[] { (byte) 0xFF });
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			client.send(1001, bad);
			assertEquals(25, Login_ACK.parseFrom(ack(client, 8001).getContent()).getRetcode());
			client.send(1011, bad);
			assertEquals(25, AddMonitor_ACK.parseFrom(ack(client, 8011).getContent()).getRetcode());
			client.send(1012, bad);
			assertEquals(25, RemoveMonitor_ACK.parseFrom(ack(client, 8012).getContent()).getRetcode());
		}
	}

	@Test
	public void subscribeAndUnsubscribeByCallLetter() throws Exception {
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			// Subscribing to P1MARK lets deliver see its marks; the reply's call letters are
			// compared as a set, so their order does not matter.
			AddMonitor_ACK added = add(client, false, new Integer[0], "P1MARK", "P1SUB1", "P1SUB2");
			assertEquals(0, added.getRetcode());
			assertEquals(new HashSet<String>(Arrays.asList("P1MARK", "P1SUB1", "P1SUB2")), new HashSet<String>(added.getCallLettersList()));
			assertTrue(deliver(client, "P1SUB1:2001").contains("P1SUB1:2001"));
			client.send(1012, RemoveMonitor.newBuilder().addCallLetters("P1SUB1").build());
			RemoveMonitor_ACK removed = RemoveMonitor_ACK.parseFrom(ack(client, 8012).getContent());
			assertEquals(0, removed.getRetcode());
			// The remove reply lists the subscriptions still held, which no longer include P1SUB1.
			assertFalse(removed.getCallLettersList().contains("P1SUB1"));
			Set<String> got = deliver(client, "P1SUB1:2001", "P1SUB2:2001");
			assertFalse(got.contains("P1SUB1:2001"));
			assertTrue(got.contains("P1SUB2:2001"));
		}
	}

	@Test
	public void allUnitByInfoType() throws Exception {
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			// ALLUNIT with info type 2003 takes that type from any call letter, so P1ALL1's 2003
			// arrives while its 2001 does not.
			assertTrue(add(client, false, new Integer[] { 2003 }, "P1MARK", "ALLUNIT").getCallLettersList().contains("ALLUNIT"));
			Set<String> got = deliver(client, "P1ALL1:2001", "P1ALL1:2003");
			assertFalse(got.contains("P1ALL1:2001"));
			assertTrue(got.contains("P1ALL1:2003"));
			// Adding ALLUNIT again with -1 widens it, so 2001 from P1ALL1 now arrives too.
			add(client, false, new Integer[] { -1 }, "ALLUNIT");
			assertTrue(deliver(client, "P1ALL1:2001").contains("P1ALL1:2001"));
			client.send(1012, RemoveMonitor.newBuilder().addCallLetters("ALLUNIT").build());
			// After ALLUNIT is removed the reply lists P1MARK alone, and P1ALL1's 2003 no longer
			// arrives.
			assertEquals(Arrays.asList("P1MARK"), RemoveMonitor_ACK.parseFrom(ack(client, 8012).getContent()).getCallLettersList());
			assertFalse(deliver(client, "P1ALL1:2003").contains("P1ALL1:2003"));
			// clearold drops the old subscriptions, ALLUNIT among them
			add(client, false, new Integer[] { -1 }, "ALLUNIT", "P1ALL2");
			// clearold true with only P1MARK leaves exactly P1MARK, so neither the widened ALLUNIT
			// nor P1ALL2 delivers afterwards.
			assertEquals(Arrays.asList("P1MARK"), add(client, true, new Integer[0], "P1MARK").getCallLettersList());
			got = deliver(client, "P1ALL1:2003", "P1ALL2:2001");
			assertFalse(got.contains("P1ALL1:2003") || got.contains("P1ALL2:2001"));
		}
	}

	@Test
	public void sampleDeliveryOnePerCallLetter() throws Exception {
		try (TestClient client = new TestClient(CenterTestSupport.port("client_port"))) {
			// GetLastInfo (2000) for two call letters with info type 2001 should bring one
			// DeliverGPS with id 2001 for each call letter; a set compares them whatever their
			// arrival order.
			client.send(2000, GetLastInfo.newBuilder().addCallLetters("P1SMP1").addCallLetters("P1SMP2").setInfoType(2001).build());
			Set<String> callletters = new HashSet<String>();
			callletters.add(DeliverGPS.parseFrom(ack(client, 2001).getContent()).getGpsinfo().getCallLetter());
			callletters.add(DeliverGPS.parseFrom(ack(client, 2001).getContent()).getGpsinfo().getCallLetter());
			assertEquals(new HashSet<String>(Arrays.asList("P1SMP1", "P1SMP2")), callletters);
		}
	}
}
