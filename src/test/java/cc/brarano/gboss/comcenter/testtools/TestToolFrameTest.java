/*
 * Opens the tool window through TestToolFrame.main and locates it among the visible AWT frames. It
 * then drives the window by reflection: get reads private fields, type fills TextFields, and click
 * runs a Button's listeners directly on the test thread. The tests check memcached set, read and
 * delete, and ActiveMQ buttons that deliver each info type once per call letter and answer a 1051
 * command. They also check HBase buttons whose rows come back through the center's last and
 * history queries. The helpers and login are package-visible for StressTestDlgTest.
 */
package cc.brarano.gboss.comcenter.testtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetHistoryInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetHistoryInfo_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.SendCommand_ACK;
import cc.brarano.lib.util.Util;

import com.whalin.MemCached.MemCachedClient;

import java.awt.Button;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test tool window as TestToolFrame.main opens it, its buttons pressed through their own
 * action handlers, checked on memcached and through the running center.
 */
public class TestToolFrameTest {
	private static TestToolFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
		TestToolFrame.main(new String[0]);
		// The window may appear after main returns, so frames are scanned every 100 ms for up to
		// 10 s.
		for (long deadline = System.currentTimeMillis() + 10000; frame == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof TestToolFrame && f.isVisible()) frame = (TestToolFrame) f;
			}
		}
		assertNotNull(frame);
	}

	@AfterClass
	public static void stop() {
		if (frame != null) frame.dispose();
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Field field = o.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(o);
	}

	static void type(Object o, String name, Object text) throws Exception {
		TextField field = get(o, name);
		field.setText(text.toString());
	}

	/**
	 * Listeners run synchronously with the label as action command, so exceptions they throw reach
	 * the test, as the NumberFormatException and NullPointerException checks rely on.
	 */
	static void click(Object o, String name) throws Exception {
		Button button = get(o, name);
		for (ActionListener l : button.getActionListeners()) {
			l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
		}
	}

	/**
	 * The caller owns the returned client and closes it.
	 */
	static TestClient login() throws Exception {
		TestClient client = new TestClient(CenterTestSupport.port("client_port"));
		client.send(1001, Login.newBuilder().setUsername("p4").setPassword("p4").build());
		assertNotNull(client.await(8001, 5000));
		return client;
	}

	@Test
	public void memcacheSetReadDelete() throws Exception {
		String key = "p4key" + System.nanoTime();
		MemCachedClient memcached = new MemCachedClient();
		type(frame, "textKey", key);
		type(frame, "textValue", "set by tool");
		click(frame, "btnmemcacheset");
		assertEquals("set by tool", memcached.get(key));
		// Overwriting with another value proves that the read button fetches from memcached.
		memcached.set(key, "set by test");
		click(frame, "btnmemcacheread");
		assertEquals("set by test", ((TextField) get(frame, "textValue")).getText());
		click(frame, "btnmemcacheDelete");
		assertNull(memcached.get(key));
	}

	@Test
	public void activeMQButtonsReachSubscribedClient() throws Exception {
		long run = System.nanoTime() % 1000000000L;
		String a = "P4M" + run, b = "P4N" + run;
		try (TestClient client = login()) {
			client.send(1011, AddMonitor.newBuilder().addCallLetters(a).addCallLetters(b).addInfotypes(-1).build());
			assertNotNull(client.await(8011, 5000));
			type(frame, "textCallletter", a + ";" + b);
			// an empty gateway id stops the click before anything is sent
			type(frame, "textGatewayId", "");
			try {
				click(frame, "btngps");
				fail();
			} catch (NumberFormatException e) {
			}
			type(frame, "textGatewayId", "202");
			String[] buttons = { "btngps", "btnoperatedata", "btnsms", "btnlogin", "btntravel", "btnfault", "btnalarm" };
			for (String button : buttons) click(frame, button);
			List<ComCenterBaseMessage> got = new ArrayList<ComCenterBaseMessage>();
			// Seven buttons for two units give 14 messages, drained every 100 ms for up to 10 s.
			for (long deadline = System.currentTimeMillis() + 10000; got.size() < 14 && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				got.addAll(client.drain());
			}
			// Each id 2001 to 2007 must appear exactly once for each unit, found by the call
			// letter in the UTF-8 content.
			for (int id = 2001; id <= 2007; id++) {
				for (String unit : new String[] { a, b }) {
					int n = 0;
					for (ComCenterBaseMessage msg : got) {
						if (msg.getId() == id && msg.getContent().toStringUtf8().contains(unit)) n++;
					}
					assertEquals(id + " " + unit, 1, n);
				}
			}
			// the GPS set the units' gateway, so the command waits for the tool's response
			client.send(1051, SendCommand.newBuilder().setSn(a).setCmdId(3).addCallLetters(a).addCallLetters(b).build());
			type(frame, "textCmdSn", a);
			type(frame, "textCmdId", "3");
			// a response that comes before the center has sent the command is dropped, so press
			// until both units are answered
			Set<String> answered = new HashSet<String>();
			for (int i = 0; i < 10 && answered.size() < 2; i++) {
				click(frame, "btnResponse");
				// Reads 8051 acks until none comes for 500 ms, then presses again, for at most 10
				// presses.
				for (ComCenterBaseMessage msg; (msg = client.await(8051, 500)) != null;) {
					SendCommand_ACK ack = SendCommand_ACK.parseFrom(msg.getContent());
					assertEquals(0, ack.getRetcode());
					answered.add(ack.getCallLetter());
				}
			}
			assertEquals(new HashSet<String>(Arrays.asList(a, b)), answered);
		}
	}

	@Test
	public void hbaseButtonsWriteRowsTheCenterReturns() throws Exception {
		String unit = "P4H" + System.nanoTime() % 1000000000L;
		// Stop is rounded down to a whole second; 60 s at an interval of 10 gives 7 rows, at 0,
		// 10, ..., 60 s.
		long stop = System.currentTimeMillis() / 1000 * 1000, start = stop - 60000;
		type(frame, "textCallletter", unit);
		// a time that does not parse leaves the date null
		type(frame, "textStartTime", "not a time");
		try {
			click(frame, "btnHbaseGps");
			fail();
		} catch (NullPointerException e) {
		}
		type(frame, "textStartTime", Util.DatetoString(new Date(start)));
		type(frame, "textStopTime", Util.DatetoString(new Date(stop)));
		type(frame, "textInterval", "10");
		String[] buttons = { "btnHbaseGps", "btnHbaseOperatedata", "btnHbaseSms", "btnHbaseTravel", "btnHbaseFault", "btnHbaseAlarm", "btnHbaseOBD" };
		for (String button : buttons) click(frame, button);
		try (TestClient client = login()) {
			int sn = 0;
			for (int type : new int[] { 2001, 2002, 2003, 2005, 2006, 2007 }) {
				int lastcount = 0, historycount = 0;
				boolean done = false;
				// the writers run in their own threads: ask until every row of 60 s at 10 s is there;
				// the last GPS takes its OBD from the OBD rows
				for (long deadline = System.currentTimeMillis() + 20000; !done && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
					// Each query gets a new sn, such as l1 and then h2.
					client.send(1013, GetLastInfo.newBuilder().addCallLetters(unit).setInfoType(type).setSn("l" + ++sn).build());
					GetLastInfo_ACK last = GetLastInfo_ACK.parseFrom(client.await(8013, 5000).getContent());
					// Every list is summed, so the count holds whichever list the type fills.
					lastcount = last.getGpsesCount() + last.getOperatesCount() + last.getSmsCount() + last.getTravelsCount() + last.getFaultsCount() + last.getAlarmsCount();
					// The window is widened by 1 s on each side, so the rows at start and stop
					// fall inside it.
					client.send(1014, GetHistoryInfo.newBuilder().setCallLetter(unit).setInfoType(type).setStarttime(start - 1000).setEndtime(stop + 1000).setPageNumber(100).setSn("h" + ++sn).build());
					GetHistoryInfo_ACK history = GetHistoryInfo_ACK.parseFrom(client.await(8014, 5000).getContent());
					historycount = history.getGpsesCount() + history.getOperatesCount() + history.getSmsCount() + history.getTravelsCount() + history.getFaultsCount() + history.getAlarmsCount();
					// Done at one last record and seven history rows; for GPS, the last record
					// must also carry OBD info.
					done = lastcount == 1 && historycount == 7 && (type != 2001 || last.getGpses(0).getBaseInfo().hasObdInfo());
				}
				assertTrue(type + ": last " + lastcount + ", history " + historycount, done);
			}
		}
	}
}
