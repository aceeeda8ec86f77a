/*
 * Starts the center and a StressTestDlg whose Runnable runs on a daemon status thread. The tests
 * drive the dialog with TestToolFrameTest's reflective type, click and get helpers. The GPS test
 * subscribes a client to a clock-derived unit, starts the writer, checks that a 2001 arrives and
 * that the status line shows progress, then stops the writer with a second click. The seat test
 * writes HBase rows, starts two WebSocket seats against client_port, waits for the static counters
 * to grow and checks that the seats' channels close.
 */
package cc.brarano.gboss.comcenter.testtools;

import static cc.brarano.gboss.comcenter.testtools.TestToolFrameTest.click;
import static cc.brarano.gboss.comcenter.testtools.TestToolFrameTest.get;
import static cc.brarano.gboss.comcenter.testtools.TestToolFrameTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.AddMonitor;
import cc.brarano.lib.util.HBaseKeyUtil;

import io.netty.channel.Channel;

import java.awt.TextField;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stress test dialog with its status thread, as StressTestDlg.main starts them, its buttons
 * pressed through their own action handlers against the running center.
 */
public class StressTestDlgTest {
	/**
	 * Shared by both tests, so its static counters carry over between them; each test reads a
	 * baseline first.
	 */
	private static StressTestDlg dialog;

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
		dialog = new StressTestDlg(null, false);
		Thread status = new Thread(dialog, "StressTestStatus");
		// As a daemon, the status thread does not keep the JVM alive after the tests.
		status.setDaemon(true);
		status.start();
	}

	/** Waits up to 10 s for the condition. */
	private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms until the condition holds or 10 s pass; an exception from the
		// condition ends the wait and fails the test.
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
			if (condition.call()) return true;
		}
		return false;
	}

	@Test
	public void startStopGps() throws Exception {
		long unit = System.currentTimeMillis() * 100;
		try (TestClient client = TestToolFrameTest.login()) {
			client.send(1011, AddMonitor.newBuilder().addCallLetters(unit + "").build());
			assertNotNull(client.await(8011, 5000));
			type(dialog, "textCaller", unit);
			type(dialog, "textCount", 10);
			type(dialog, "textInterval", 1);
			// Read before the click, so counts from earlier work cannot satisfy the wait.
			long before = StressTestDlg.writegpscount.get();
			click(dialog, "btnTest");
			// The writer thread is taken after the first click, and the join below waits on it.
			Thread writer = get(dialog, "wgps");
			assertNotNull(client.await(2001, 5000));
			// the status line shows the count and the rate per second
			final Pattern status = Pattern.compile("GPS:(\\d+)\\((\\d+)\\)");
			final TextField text = get(dialog, "textStatus");
			assertTrue(waitFor(() -> {
				Matcher m = status.matcher(text.getText());
				// Group 1 is the count, which must pass the baseline by more than 10, and group 2
				// is the rate, which must be positive.
				return m.find() && Long.valueOf(m.group(1)) > before + 10 && Long.valueOf(m.group(2)) > 0;
			}));
			click(dialog, "btnTest");
			writer.join(5000);
			// the writer is the only thread that counts
			assertFalse(writer.isAlive());
		}
	}

	@Test
	public void startStopSeats() throws Exception {
		// The +50 keeps this unit apart from startStopGps's unit when both are made in the same
		// millisecond.
		final long unit = System.currentTimeMillis() * 100 + 50, now = System.currentTimeMillis();
		// the seats ask for the last GPS and the day's history of their first call letters
		if (HbaseClientTestTool.connection == null) HbaseClientTestTool.init();
		HbaseClientTestTool.WriteGPS(unit + ";" + (unit + 1), now - 60000, now, 10000);
		final HTableInterface table = HbaseClientTestTool.connection.getTable("t_history");
		// The seats are started only once the row of unit+1 at now is in t_history.
		assertTrue(waitFor(() -> table.exists(new Get(HBaseKeyUtil.getKey(unit + 1 + "", now)))));
		final long deliver = StressTestDlg.delivercount.get(), last = StressTestDlg.lastoktimes.get(), history = StressTestDlg.historyoktimes.get();
		type(dialog, "textCaller", unit);
		type(dialog, "textCount", 10);
		type(dialog, "textInterval", 1);
		type(dialog, "textSeat", 2);
		type(dialog, "textComCenter", "127.0.0.1:" + CenterTestSupport.port("client_port"));
		click(dialog, "btnSeat");
		WebSocketClient[] clients = get(get(dialog, "clientmanager"), "clientlist");
		assertEquals(2, clients.length);
		click(dialog, "btnTest");
		// History answers must rise by at least 14 over the baseline.
		boolean counted = waitFor(() -> StressTestDlg.delivercount.get() > deliver
				&& StressTestDlg.lastoktimes.get() > last && StressTestDlg.historyoktimes.get() >= history + 14);
		// Both buttons are pressed again before the assert, so the writer and the seats stop even
		// when the wait failed.
		click(dialog, "btnTest");
		click(dialog, "btnSeat");
		assertTrue(counted);
		for (WebSocketClient client : clients) {
			Channel channel = get(client, "channel");
			// Each seat channel gets up to 5 s to close after the seats are stopped.
			channel.closeFuture().await(5000);
			assertFalse(channel.isOpen());
		}
	}
}
