/*
 * Puts its own statuses, filters and units in the database once for the class and waits until the
 * running center has read them. The alarm path is then tested at three depths: calling the
 * analysis directly, publishing GPS through the tool, and talking to the center as seats and
 * clients. Helpers poll the database or the alarm manager with short sleeps, because every effect
 * shows up asynchronously. Tests that need this center to analyse a unit are skipped, not failed,
 * when it is not master or the unit belongs to another center. After each test, its connections
 * are closed and its seats awaited out.
 */
package cc.brarano.gboss.alarmarray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.ComCenter;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff.*;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.DeliverGPS;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsSimpleInfo;
import cc.brarano.gboss.comcenter.testtools.ActiveMQTestTool;
import cc.brarano.gboss.database.DBUtil;
import cc.brarano.lib.util.SystemConfig;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alarm analysis, allotment, seat operations and several centers on the running center: filter
 * rows in MariaDB, GPS on ActiveMQ, seats and clients on the WebSockets, and a second center in a
 * child JVM. Status ids 6101-6104 and the call letters starting with p6 belong to it.
 */
public class AlarmArrayTest {
	private static final long HOUR = 3600 * 1000L;

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
		ActiveMQTestTool.start();
		// Rows left by earlier runs are cleared first, so the inserts below cannot clash with
		// them.
		for (String table : new String[] {"t_analysealarm", "t_callletter", "t_analyse_vehiclestatus", "t_analyse_vehiclealarm"})
			sql("DELETE FROM " + table + " WHERE CALLLETTER LIKE ?", "p6%");
		sql("DELETE FROM t_analyse_departalarm WHERE DEPARTCODE LIKE ?", "p6%");
		sql("DELETE FROM t_analyse_industryalarm WHERE INDUSTRYID=?", 61);
		sql("DELETE FROM t_statusalarm WHERE STATUSID BETWEEN ? AND ?", 6100, 6199);
		// Three plain statuses at levels 1 to 3, plus 6104: level 3, ANALYSEFLAG 1 and an
		// 08:00-18:00 window. The tests below treat 6104 as the must status that wins inside that
		// window.
		sql("INSERT INTO t_statusalarm (STATUSID, STATUSNAME, LEVEL, ANALYSEFLAG, BEGINDAY, ENDDAY) VALUES "
				+ "(?, ?, 1, 0, NULL, NULL), (?, ?, 2, 0, NULL, NULL), (?, ?, 3, 0, NULL, NULL), (?, ?, 3, 1, ?, ?)",
				6101, "p6 level 1", 6102, "p6 level 2", 6103, "p6 level 3", 6104, "p6 must", "08:00", "18:00");
		// p6vs carries status 6103 until two hours from now, so the analysis during the test still
		// sees it.
		sql("INSERT INTO t_analyse_vehiclestatus (CALLLETTER, ANALYSEFLAG, STATUSID, STOPTIME) VALUES (?, 0, ?, ?)",
				"p6vs", 6103, new Timestamp(System.currentTimeMillis() + 2 * HOUR));
		// p6veh's own filter holds statuses 6102 and 6103, separated by a semicolon, for
		// 08:00-18:00.
		sql("INSERT INTO t_analyse_vehiclealarm (CALLLETTER, ANALYSEFLAG, STATUSIDS, BEGINDAY, ENDDAY) VALUES (?, 0, ?, ?, ?)",
				"p6veh", "6102;6103", "08:00", "18:00");
		// Department p6d001, with flag 0, gives 6103. p6e001, with flag 1, is the department of
		// p6dep2, whose reports come to nothing below.
		sql("INSERT INTO t_analyse_departalarm (DEPARTCODE, ANALYSEFLAG, STATUSIDS, BEGINDAY, ENDDAY) VALUES (?, 0, ?, ?, ?), (?, 1, ?, ?, ?)",
				"p6d001", "6103", "08:00", "18:00", "p6e001", "6101", "08:00", "18:00");
		// Industry 61, which p6ind belongs to, filters status 6101 in 08:00-18:00.
		sql("INSERT INTO t_analyse_industryalarm (INDUSTRYID, STATUSIDS, BEGINDAY, ENDDAY) VALUES (?, ?, ?, ?)", 61, "6101", "08:00", "18:00");
		// Each row holds call letter, department code, industry and ISSTOP. p6dep's code p6d001002
		// starts with p6d001, and p6stop is the only stopped unit.
		Object[][] units = {{"p6plain", "", 0, 0}, {"p6stop", "", 0, 1}, {"p6vs", "", 0, 0}, {"p6veh", "", 0, 0}, {"p6dep", "p6d001002", 0, 0},
				{"p6dep2", "p6e001", 0, 0}, {"p6j10", "", 0, 0}, {"p6j11a", "", 0, 0}, {"p6j11b", "", 0, 0}, {"p6j12", "", 0, 0},
				{"p6j13", "", 0, 0}, {"p6ind", "", 61, 0}};
		// Unit ids run upward from 61001 in row order.
		for (int i = 0; i < units.length; i++)
			sql("INSERT INTO t_callletter (UNITID, CALLLETTER, DEPARTCODE, INDUSTRY, ISSTOP) VALUES (?, ?, ?, ?, ?)",
					61001 + i, units[i][0], units[i][1], units[i][2], units[i][3]);
		// the reader polls the tables every 5 s, the units first: once it has the last unit and the
		// industry filter, it has everything
		long deadline = System.currentTimeMillis() + 20000;
		// Polls only while this center is master, for at most 20 s; the tests that need this data
		// are skipped when it is not master.
		while (ZooKeeperAlarm.zookeeperalarm.isMaster && System.currentTimeMillis() < deadline) {
			// At 10:00 the industry filter holds back 6101, so 6102 appears only once p6ind and
			// its industry row have both been read. analyse removes each probe's alarm again.
			AlarmInfo alarm = analyse("p6ind", 10, 6101, 6102);
			if (alarm != null && alarm.alarmid == 6102) break;
			Thread.sleep(200);
		}
	}

	/**
	 * Binds args by position with setObject and closes the statement and connection on every path.
	 */
	private static void sql(String sql, Object... args) throws Exception {
		try (Connection con = DBUtil.openConnection(); PreparedStatement pst = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) pst.setObject(i + 1, args[i]);
			pst.executeUpdate();
		}
	}

	private static Object value(String column, String alarmsn) throws Exception {
		try (Connection con = DBUtil.openConnection();
				PreparedStatement pst = con.prepareStatement("SELECT " + column + " FROM t_analysealarm WHERE ALARMSN=?")) {
			pst.setString(1, alarmsn);
			try (ResultSet rs = pst.executeQuery()) {
				// null when no row matches; a Blob column comes back as its bytes so GPSINFO can
				// be parsed as protobuf.
				return !rs.next() ? null : rs.getObject(1) instanceof Blob ? rs.getBytes(1) : rs.getObject(1);
			}
		}
	}

	private static String column(String column, String alarmsn) throws Exception {
		Object value = value(column, alarmsn);
		return value == null ? null : value.toString();
	}

	private static String awaitColumn(String column, String alarmsn, String expected) throws Exception {
		String value = null;
		// Polls every 100 ms for up to 5 s. A null expected accepts any non-null value, and the
		// last value read is returned even on timeout so the assertion shows it.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100))
			if ((value = column(column, alarmsn)) != null && (expected == null || expected.equals(value))) break;
		return value;
	}

	private static GpsInfo gps(String callLetter, long time, int... statuses) {
		GpsInfo.Builder gps = GpsInfo.newBuilder().setCallLetter(callLetter);
		// A fixed located position; only the call letter, time and statuses vary.
		gps.getBaseInfoBuilder().setGpsTime(time).setLoc(true).setLat(22345000).setLng(113230000);
		// Statuses are added in argument order, which lets the tests check that order does not
		// decide the winner.
		for (int status : statuses) gps.getBaseInfoBuilder().addStatus(status);
		return gps.build();
	}

	/** A GPS at hour:00 today through the center's analysis: the alarm it raised (taken off the lists again), or null. */
	private static AlarmInfo analyse(String callLetter, int hour, int... statuses) {
		Calendar time = Calendar.getInstance();
		// Today's date at hour:00, with seconds and milliseconds kept from now.
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, 0);
		// Runs the analysis on this thread without ActiveMQ; the list is read straight after, with
		// no wait.
		AlarmManager.alarmmanager.alarmanalyse.Handle(gps(callLetter, time.getTimeInMillis(), statuses));
		AlarmInfo alarm = find(callLetter);
		// Removed so that the unit's next call raises a new alarm instead of appending to this
		// one.
		if (alarm != null) AlarmManager.alarmmanager.RemoveAlarm(callLetter, alarm.alarmsn);
		return alarm;
	}

	private static int analysed(String callLetter, int hour, int... statuses) {
		AlarmInfo alarm = analyse(callLetter, hour, statuses);
		// 0 stands for no alarm raised.
		return alarm == null ? 0 : alarm.alarmid;
	}

	private static AlarmInfo find(String callLetter) {
		// Returns the first listed alarm of the unit, or null when it has none.
		for (AlarmInfo alarm : AlarmManager.alarmmanager.AskAlarmList(null, false))
			if (alarm.callLetter.equals(callLetter)) return alarm;
		return null;
	}

	private static AlarmInfo awaitAlarm(String callLetter) throws Exception {
		AlarmInfo alarm = null;
		// Polls the manager every 50 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; alarm == null && System.currentTimeMillis() < end; Thread.sleep(50))
			alarm = find(callLetter);
		return alarm;
	}

	/** The GPS as TestToolFrame's GPS button puts it on the 'gps' topic. */
	private static void publish(String callLetter, int... statuses) {
		// Gateway 1, type 0, timed now.
		DeliverGPS gps = DeliverGPS.newBuilder().setGatewayid(1).setGatewaytype(0)
				.setGpsinfo(gps(callLetter, System.currentTimeMillis(), statuses)).build();
		assertTrue(ActiveMQTestTool.Write("gps", gps.toByteArray()));
	}

	private static void assumeMaster(String... callLetters) {
		// Skips rather than fails when another center is master or owns one of the named units.
		Assume.assumeTrue("this center is not the alarm master", ZooKeeperAlarm.zookeeperalarm.isMaster);
		for (String callLetter : callLetters)
			Assume.assumeTrue("another center analyses " + callLetter, ZooKeeperAlarm.zookeeperalarm.CallLetterBelong(callLetter));
	}

	/**
	 * JUnit makes a fresh instance per test, so these lists hold only the current test's clients
	 * and seat names.
	 */
	private final List<TestClient> opened = new ArrayList<TestClient>();
	private final List<String> seats = new ArrayList<String>();

	/** Closes the test's connections and waits until its seats have left the center. */
	@After
	public void close() throws Exception {
		for (TestClient client : opened) client.close();
		// Waits up to 3 s for every seat of this test to leave the center, so the next test's
		// allotment does not see them.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			boolean gone = true;
			for (String seat : seats) gone &= AlarmManager.alarmmanager.FindSeat(seat) == null;
			if (gone) break;
		}
	}

	private TestClient client() throws Exception {
		return client(CenterTestSupport.port("client_port"));
	}

	private TestClient client(int port) throws Exception {
		TestClient client = new TestClient(port);
		opened.add(client);
		return client;
	}

	private TestClient seat(String username) throws Exception {
		TestClient seat = new TestClient(CenterTestSupport.port("seat_port"));
		opened.add(seat);
		seats.add(username);
		// Logs in on the seat port and waits for the 8001 reply before returning.
		seat.send(1001, Login.newBuilder().setUsername(username).setPassword("p6").setSeatid(username + "-id").build());
		assertNotNull(seat.await(8001, 5000));
		Thread.sleep(20); // the next seat starts idle later
		return seat;
	}

	/** The next alarm allotted (3002) to the seat for this unit; those of other units are passed over. */
	private static AllotAlarm allotted(TestClient seat, String callLetter) throws Exception {
		// A single 8 s deadline covers any allotments of other units that are skipped.
		long end = System.currentTimeMillis() + 8000;
		for (ComCenterBaseMessage msg; (msg = seat.await(3002, Math.max(1, end - System.currentTimeMillis()))) != null;) {
			AllotAlarm allot = AllotAlarm.parseFrom(msg.getContent());
			if (allot.getCallLetter().equals(callLetter)) return allot;
		}
		return null;
	}

	private static void ack(TestClient seat, AllotAlarm allot, int retcode) {
		// Replies with 10002, echoing the allotment's user, call letter and sn; a non-zero retcode
		// makes the center allot the alarm again.
		seat.send(10002, AllotAlarm_ACK.newBuilder().setRetcode(retcode).setUsername(allot.getUsername())
				.setCallLetter(allot.getCallLetter()).setAlarmsn(allot.getAlarmsn()).build());
	}

	@Test
	public void analysisFiltersByTablesTimesAndLevels() throws Exception {
		assumeMaster();
		// a window running over midnight (22:00-06:00) holds the late hours and not the day
		assertTrue(AlarmAnalyse.CompareAlarmTime((short) 1320, (short) 360, (short) 1380));
		assertFalse(AlarmAnalyse.CompareAlarmTime((short) 1320, (short) 360, (short) 600));
		// plain statuses: the smallest level wins whatever its place, kept in its level's list
		AlarmInfo alarm = analyse("p6plain", 20, 6102, 6101);
		assertEquals(6101, alarm.alarmid);
		assertEquals(1, alarm.level);
		assertEquals("p6 level 1", alarm.alarmname);
		// a must status wins inside its window only
		assertEquals(6104, analysed("p6plain", 10, 6101, 6104));
		assertEquals(6101, analysed("p6plain", 20, 6101, 6104));
		// a stopped unit raises must statuses alone
		assertEquals(0, analysed("p6stop", 20, 6101));
		assertEquals(6104, analysed("p6stop", 10, 6104));
		// a unit's timed status stands for what it reports until its stop time
		assertEquals(6103, analysed("p6vs", 20, 6101));
		// a unit's own filter raises its statuses in its window, and passes over department and industry
		assertEquals(6102, analysed("p6veh", 10, 6101));
		// Outside its 08:00-18:00 window, p6veh's filter raises nothing, not even the level-1 6101
		// it reports.
		assertEquals(0, analysed("p6veh", 20, 6101));
		// the nearest department up the code; a NOALARM department drops the report
		assertEquals(6103, analysed("p6dep", 10));
		assertEquals(0, analysed("p6dep2", 10, 6101));
		// the industry filter holds back its statuses in its window
		assertEquals(6102, analysed("p6ind", 10, 6101, 6102));
		// Outside the window nothing is held back, and the smaller level, 6101, wins over 6102.
		assertEquals(6101, analysed("p6ind", 20, 6101, 6102));
		// a unit not in t_callletter raises nothing
		assertEquals(0, analysed("p6none", 10, 6104));
		// rows added while running, to a unit of this run (the center may still hold earlier runs'
		// rows) in a window no check above uses: a first filter, then a second one read in one pass
		// with a row without statuses, then both deleted
		String unit = "p6n" + Long.toString(System.currentTimeMillis(), 36);
		String filter = "INSERT INTO t_analyse_vehiclealarm (CALLLETTER, ANALYSEFLAG, STATUSIDS, BEGINDAY, ENDDAY) VALUES (?, 0, ?, ?, ?)";
		// The unit named from the base-36 time is new to the center in every run.
		sql("INSERT INTO t_callletter (UNITID, CALLLETTER, DEPARTCODE) VALUES (?, ?, ?)", 61099, unit, "");
		// The window 00:30-01:30 holds the 01:00 used below and none of the hours checked above.
		sql(filter, unit, "6102", "00:30", "01:30");
		// Retries for up to 15 s, because the center reads the tables on its own 5 s cycle.
		for (long end = System.currentTimeMillis() + 15000; analysed(unit, 1, 6101) != 6102 && System.currentTimeMillis() < end;) Thread.sleep(200);
		assertEquals(6102, analysed(unit, 1, 6101));
		// One insert adds a filter with no statuses for p6empty and a second filter, 6101, for the
		// unit, so both are read in the same pass.
		sql(filter + ", (?, 0, ?, ?, ?)", "p6empty", "", "00:30", "01:30", unit, "6101", "00:30", "01:30");
		for (long end = System.currentTimeMillis() + 15000; analysed(unit, 1, 6101) != 6101 && System.currentTimeMillis() < end;) Thread.sleep(200);
		// With filters 6102 and 6101 both open at 01:00, the level-1 6101 is raised although the
		// unit reports 6103.
		assertEquals(6101, analysed(unit, 1, 6103));
		// with no filter left, the unit falls to the industry step again
		sql("UPDATE t_analyse_vehiclealarm SET ISDELETED=1 WHERE CALLLETTER=?", unit);
		for (long end = System.currentTimeMillis() + 15000; analysed(unit, 1, 6103) != 6103 && System.currentTimeMillis() < end;) Thread.sleep(200);
		assertEquals(6103, analysed(unit, 1, 6103));
	}

	@Test
	public void allotPrefersBusySeatThenHistorySeatThenLongestIdle() throws Exception {
		Timestamp hourago = new Timestamp(System.currentTimeMillis() - HOUR);
		// History: p6al2 was last handled by p6s4 and p6al4 by p6s3, an hour ago.
		sql("INSERT INTO t_analysealarm (ALARMSN, CALLLETTER, ALARMID, ALARMTIME, HANDLESEATNAME, HANDLETIME) VALUES (?, ?, 6101, ?, ?, ?), (?, ?, 6101, ?, ?, ?)",
				"p6history1", "p6al2", hourago, "p6s4", hourago, "p6history2", "p6al4", hourago, "p6s3", hourago);
		// A private seat map and its own AlarmAllot, so this test needs neither live seats nor
		// master status.
		ConcurrentHashMap<String, SeatClientInfo> seats = new ConcurrentHashMap<String, SeatClientInfo>();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++) {
			SeatClientInfo seat = new SeatClientInfo();
			seat.username = "p6s" + i;
			// p6s1 to p6s4 have been idle since 40, 30, 20 and 10 s ago, so p6s1 has been idle
			// longest.
			seat.idlestarttime = now - 10000 * (5 - i);
			seats.put(seat.username, seat);
		}
		seats.get("p6s3").busycallLetter = "p6al1";
		seats.get("p6s3").setbusy(true);
		AlarmAllot allot = new AlarmAllot(seats);
		allot.start();
		// p6al1 goes to p6s3, which is busy with that unit, and p6al2 to its history seat p6s4.
		// p6al3 has no history and goes to the longest idle seat, p6s1. p6al4's history seat p6s3
		// is busy with p6al1, and p6al4 also goes to p6s1.
		String[][] cases = {{"p6al1", "p6s3"}, {"p6al2", "p6s4"}, {"p6al3", "p6s1"}, {"p6al4", "p6s1"}};
		for (String[] c : cases) {
			AlarmInfo alarm = new AlarmInfo(c[0], AlarmInfo.NewAlarmSN(), now, 6101, (short) 1, GpsSimpleInfo.newBuilder().setCallLetter(c[0]).build());
			allot.AllotNewAlarm(alarm);
			assertSame(c[0], seats.get(c[1]), alarm.getseat());
			// Status 1 once a seat is chosen.
			assertEquals(1, alarm.getstatus());
		}
	}

	@Test
	public void gpsIsAnalysedSavedAndRepeatsToldFromAppends() throws Exception {
		assumeMaster("p6j10");
		// Sent through the gps topic, so the whole path from ActiveMQ to analysis is exercised.
		publish("p6j10", 6102);
		AlarmInfo alarm = awaitAlarm("p6j10");
		assertNotNull(alarm);
		assertEquals(6102, alarm.alarmid);
		assertEquals(2, alarm.level);
		// Waits for the alarm row to be saved before reading its other columns.
		assertEquals("6102", awaitColumn("ALARMID", alarm.alarmsn, null));
		assertEquals("2", column("ALARMLEVEL", alarm.alarmsn));
		// The stored GPSINFO blob parses back to the alarm's own position.
		assertEquals(alarm.gpsinfo, GpsSimpleInfo.parseFrom((byte[]) value("GPSINFO", alarm.alarmsn)));
		publish("p6j10", 6102); // a repeat
		publish("p6j10", 6101); // appended to the alarm of the unit
		assertEquals("6101", awaitColumn("APPENDALARM", alarm.alarmsn, "6101"));
		// The same object: neither the repeat nor the appended status created a new alarm.
		assertSame(alarm, find("p6j10"));
		// Only 6101 is appended; the repeated 6102 is not.
		assertEquals(Arrays.asList(6101), alarm.appendidlist);
		AlarmManager.alarmmanager.RemoveAlarm("p6j10", alarm.alarmsn);
	}

	@Test
	public void allotsToSeatsAndReallotsOnNonZeroAck() throws Exception {
		assumeMaster("p6j11a", "p6j11b");
		TestClient idle = seat("p6j11idle"), busy = seat("p6j11busy");
		// busy marks itself busy with p6j11a, so that unit's alarm goes to it even though idle
		// logged in earlier.
		busy.send(3001, SetAlarmBusy.newBuilder().setUsername("p6j11busy").setBusy(true).setCallLetter("p6j11a").build());
		// The 10001 reply confirms the busy flag before the GPS is published.
		assertTrue(SetAlarmBusy_ACK.parseFrom(busy.await(10001, 5000).getContent()).getBusy());
		publish("p6j11a", 6102);
		AllotAlarm allot = allotted(busy, "p6j11a");
		assertNotNull(allot);
		assertEquals(6102, allot.getAlarmid());
		// A non-zero ack refuses the allotment, and the same alarm comes back with the same sn.
		ack(busy, allot, 1);
		AllotAlarm again = allotted(busy, "p6j11a");
		assertNotNull(again);
		assertEquals(allot.getAlarmsn(), again.getAlarmsn());
		// The alarm row exists while the allotment is still open.
		assertNotNull(awaitColumn("ALARMSN", allot.getAlarmsn(), null));
		ack(busy, again, 0);
		// A zero ack records the seat as handler and moves the alarm to status 2.
		assertEquals("p6j11busy", awaitColumn("HANDLESEATNAME", allot.getAlarmsn(), "p6j11busy"));
		assertEquals(2, find("p6j11a").getstatus());
		publish("p6j11b", 6102);
		// p6j11b is another unit, so it goes to the idle seat rather than the seat busy with
		// p6j11a.
		assertEquals("p6j11idle", allotted(idle, "p6j11b").getUsername());
		// Both alarms are removed so that later tests start without them.
		AlarmManager.alarmmanager.RemoveAlarm("p6j11a", allot.getAlarmsn());
		AlarmManager.alarmmanager.RemoveAlarm("p6j11b", find("p6j11b").alarmsn);
	}

	private static AskAlarmList_ACK.AlarmBaseInfo listed(TestClient seat, String callLetter) throws Exception {
		// Asks with 3008 and reads the 10008 reply; returns null when the unit is not listed.
		seat.send(3008, AskAlarmList.newBuilder().build());
		for (AskAlarmList_ACK.AlarmBaseInfo alarm : AskAlarmList_ACK.parseFrom(seat.await(10008, 5000).getContent()).getAlarmsList())
			if (alarm.getCallLetter().equals(callLetter)) return alarm;
		return null;
	}

	@Test
	public void seatOperations() throws Exception {
		assumeMaster();
		TestClient a = seat("p6j12a"), b = seat("p6j12b");
		TestClient client = client();
		// The client raises the alarm with 4002, with no GPS analysis involved.
		client.send(4002, NewAlarm.newBuilder().setCallLetter("p6j12").setAlarmid(6101).setLevel(1)
				.setAlarmTime(System.currentTimeMillis()).setGpsinfo(GpsSimpleInfo.newBuilder().setCallLetter("p6j12")).build());
		// a logged in first and has been idle longest, so it gets the allotment.
		AllotAlarm allot = allotted(a, "p6j12");
		String sn = allot.getAlarmsn();
		ack(a, allot, 0);
		// Busy is set by seat id here, and the reply still names the user.
		a.send(3001, SetAlarmBusy.newBuilder().setSeatid("p6j12a-id").setBusy(true).setCallLetter("p6j12").build());
		SetAlarmBusy_ACK busy = SetAlarmBusy_ACK.parseFrom(a.await(10001, 5000).getContent());
		assertEquals("p6j12a", busy.getUsername());
		assertTrue(busy.getBusy());
		// With isidle and noself false, every seat is listed, this one included: a shows as busy
		// and b as idle.
		a.send(3005, AskSeatList.newBuilder().setIsidle(false).setNoself(false).build());
		AskSeatList_ACK seats = AskSeatList_ACK.parseFrom(a.await(10005, 5000).getContent());
		assertTrue(seats.getSeatsList().contains(AskSeatList_ACK.SeatBaseInfo.newBuilder().setUsername("p6j12a").setSeatid("p6j12a-id").setIsidle(false).build()));
		assertTrue(seats.getSeatsList().contains(AskSeatList_ACK.SeatBaseInfo.newBuilder().setUsername("p6j12b").setSeatid("p6j12b-id").setIsidle(true).build()));
		a.send(3003, PauseAlarm.newBuilder().setCallLetter("p6j12").setAlarmsn(sn).setPausemsg("p6 pause").build());
		assertEquals("p6 pause", PauseAlarm_ACK.parseFrom(a.await(10003, 5000).getContent()).getRetmsg());
		AskAlarmList_ACK.AlarmBaseInfo listed = listed(a, "p6j12");
		// Status 3 after the pause, and a still holds the alarm.
		assertEquals(3, listed.getStatus());
		assertEquals("p6j12a", listed.getSeatname());
		// A transfer is offered to b as 3007 and completes only when b acks with 10007; a then
		// gets 10006.
		a.send(3006, TransferAlarm.newBuilder().setDstusername("p6j12b").setCallLetter("p6j12").setAlarmsn(sn).setTransfermsg("p6 over").build());
		AllotTransferAlarm transfer = AllotTransferAlarm.parseFrom(b.await(3007, 5000).getContent());
		assertEquals("p6j12a", transfer.getSrcusername());
		assertEquals(sn, transfer.getAlarmsn());
		b.send(10007, AllotTransferAlarm_ACK.newBuilder().setRetcode(0).setCallLetter("p6j12").setAlarmsn(sn).setSrcusername("p6j12a").build());
		TransferAlarm_ACK transferred = TransferAlarm_ACK.parseFrom(a.await(10006, 5000).getContent());
		assertEquals(0, transferred.getRetcode());
		assertEquals("p6j12b", transferred.getDstusername());
		assertEquals("p6j12b", listed(b, "p6j12").getSeatname());
		// Handle code 0 closes the alarm, and it leaves the list.
		b.send(3004, HandleAlarm.newBuilder().setCallLetter("p6j12").setAlarmsn(sn).setHandlecode(0).build());
		assertEquals(sn, HandleAlarm_ACK.parseFrom(b.await(10004, 5000).getContent()).getAlarmsn());
		assertNull(listed(b, "p6j12"));
	}

	/** Two seats logging in at the same moment: both stay in the seat list, and an alarm is allotted to one of them. */
	@Test
	public void seatsLoggingInTogetherAreListedAndAllotted() throws Exception {
		assumeMaster();
		// Both connect to the seat port before either logs in; their names go into seats so that
		// close() waits for them.
		TestClient a = client(CenterTestSupport.port("seat_port")), b = client(CenterTestSupport.port("seat_port"));
		seats.addAll(Arrays.asList("p6j12c", "p6j12d"));
		a.send(1001, Login.newBuilder().setUsername("p6j12c").setPassword("p6").setSeatid("p6j12c-id").build());
		b.send(1001, Login.newBuilder().setUsername("p6j12d").setPassword("p6").setSeatid("p6j12d-id").build());
		assertNotNull(a.await(8001, 5000));
		assertNotNull(b.await(8001, 5000));
		a.send(3005, AskSeatList.newBuilder().setIsidle(false).setNoself(false).build());
		List<String> listed = new ArrayList<String>();
		for (AskSeatList_ACK.SeatBaseInfo seat : AskSeatList_ACK.parseFrom(a.await(10005, 5000).getContent()).getSeatsList()) listed.add(seat.getUsername());
		assertTrue(listed.toString(), listed.containsAll(Arrays.asList("p6j12c", "p6j12d")));
		client(CenterTestSupport.port("client_port")).send(4002, NewAlarm.newBuilder().setCallLetter("p6j12t").setAlarmid(6101).setLevel(1)
				.setAlarmTime(System.currentTimeMillis()).setGpsinfo(GpsSimpleInfo.newBuilder().setCallLetter("p6j12t")).build());
		ComCenterBaseMessage allot = null;
		// Either seat may win, so both are polled in turn, 50 ms each, for up to 8 s.
		for (long end = System.currentTimeMillis() + 8000; allot == null && System.currentTimeMillis() < end;)
			if ((allot = a.await(3002, 50)) == null) allot = b.await(3002, 50);
		assertNotNull("no seat was allotted the alarm", allot);
		assertEquals("p6j12t", AllotAlarm.parseFrom(allot.getContent()).getCallLetter());
		AlarmManager.alarmmanager.RemoveAlarm("p6j12t", AllotAlarm.parseFrom(allot.getContent()).getAlarmsn());
	}

	@Test
	public void clientRaisesAlarmWithNewAlarm() throws Exception {
		assumeMaster();
		TestClient client = client();
		// Time 1000 is used for both the position and the alarm time.
		GpsSimpleInfo position = GpsSimpleInfo.newBuilder().setCallLetter("p6j13").setBaseInfo(gps("p6j13", 1000, 6103).getBaseInfo()).build();
		client.send(4002, NewAlarm.newBuilder().setCallLetter("p6j13").setAlarmid(6103).setLevel(3).setAlarmTime(1000).setGpsinfo(position).build());
		NewAlarm_ACK ack = NewAlarm_ACK.parseFrom(client.await(12002, 5000).getContent());
		assertEquals(0, ack.getRetcode());
		assertFalse(ack.getAlarmsn().isEmpty());
		AlarmInfo alarm = find("p6j13");
		assertEquals(ack.getAlarmsn(), alarm.alarmsn);
		assertEquals(3, alarm.level);
		assertEquals("p6 level 3", alarm.alarmname);
		assertEquals("p6j13", awaitColumn("CALLLETTER", ack.getAlarmsn(), null));
		// the level picks one of the three lists; another is refused
		client.send(4002, NewAlarm.newBuilder().setCallLetter("p6j13x").setAlarmid(6103).setLevel(4).setGpsinfo(position).build());
		// Level 4 names none of the three lists and is refused with 211.
		assertEquals(211, NewAlarm_ACK.parseFrom(client.await(12002, 5000).getContent()).getRetcode());
		AlarmManager.alarmmanager.RemoveAlarm("p6j13", alarm.alarmsn);
	}

	/** A second center in a child JVM: its client's alarm goes to this master, which allots it to the seat there. */
	@Test
	public void secondCenterSharesAlarmsAndSeats() throws Exception {
		assumeMaster();
		// The child's ports start 200 above this center's client port, in the order client, seat,
		// inter and jmx.
		int port = CenterTestSupport.port("client_port") + 200;
		File log = new File("target/p6center2.log");
		// The same JVM and classpath, with a system name ending in p6 so that its seats can be
		// told apart here.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dsystemname=" + ComCenter.systemname + "p6", "-Dclient_port=" + port, "-Dseat_port=" + (port + 1), "-Dinter_port=" + (port + 2), "-Djmx_port=" + (port + 3)));
		// The alarm settings present here are passed as system properties, which SystemConfig
		// reads before the file, so the child uses the same values.
		for (String key : new String[] {"udpport", "multicastip", "multicastinterface", "zookeeper"})
			if (SystemConfig.getAlarmProperties(key) != null) command.add("-D" + key + "=" + SystemConfig.getAlarmProperties(key));
		command.add(ComCenter.class.getName());
		// The child's output goes to a log file, which is printed when the test fails.
		Process center = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		try {
			// The child is ready once its inter port accepts a connection; the test fails if the
			// child exits or 60 s pass first.
			for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
				try (Socket socket = new Socket("127.0.0.1", port + 2)) {
					break;
				} catch (Exception e) {
					assertTrue("second center did not start", center.isAlive() && System.currentTimeMillis() < end);
				}
			}
			try (TestClient seat = new TestClient(port + 1); TestClient client = new TestClient(port)) {
				seat.send(1001, Login.newBuilder().setUsername("p6j13r").setPassword("p6").setSeatid("p6j13r-id").build());
				assertNotNull(seat.await(8001, 5000));
				// The remote seat reaches the master's list asynchronously.
				for (long end = System.currentTimeMillis() + 5000; AlarmManager.alarmmanager.FindSeat("p6j13r") == null && System.currentTimeMillis() < end;) Thread.sleep(50);
				assertEquals(ComCenter.systemname + "p6", AlarmManager.alarmmanager.FindSeat("p6j13r").comcentername);
				client.send(4002, NewAlarm.newBuilder().setCallLetter("p6j13r").setAlarmid(6102).setLevel(2).setAlarmTime(System.currentTimeMillis())
						.setGpsinfo(GpsSimpleInfo.newBuilder().setCallLetter("p6j13r")).build());
				// The sn comes from the child center's reply and must match the one this master
				// allots.
				String sn = NewAlarm_ACK.parseFrom(client.await(12002, 5000).getContent()).getAlarmsn();
				AllotAlarm allot = allotted(seat, "p6j13r");
				assertNotNull("no 3002 on the second center", allot);
				assertEquals(sn, allot.getAlarmsn());
				assertEquals(sn, find("p6j13r").alarmsn);
				ack(seat, allot, 0);
				assertEquals("p6j13r", awaitColumn("HANDLESEATNAME", sn, "p6j13r"));
				// the seat's pause reaches the master as a pause
				seat.send(3003, PauseAlarm.newBuilder().setCallLetter("p6j13r").setAlarmsn(sn).setPausemsg("p6").build());
				// Waits up to 5 s for the master's copy to reach status 3.
				for (long end = System.currentTimeMillis() + 5000; find("p6j13r").getstatus() != 3 && System.currentTimeMillis() < end;) Thread.sleep(50);
				assertEquals(3, find("p6j13r").getstatus());
				AlarmManager.alarmmanager.RemoveAlarm("p6j13r", sn);
				// an allotment that names another center is not delivered there
				AlarmManager.alarmmanager.MultiCast(ComCenterMessage.newBuilder().addMessages(ComCenterBaseMessage.newBuilder().setId(4003).setContent(UDPAllotAlarm.newBuilder()
						.setSlaver("p6nocenter").setUsername("p6j13r").setCallLetter("p6j13n").setAlarmsn("p6sn").build().toByteString())).build().toByteArray());
				// a master seat's alarm transferred to the seat there: the master records the new seat
				TestClient own = seat("p6j13a");
				// own is busy with p6j13s, so that unit's alarm is allotted to it on this center.
				own.send(3001, SetAlarmBusy.newBuilder().setUsername("p6j13a").setBusy(true).setCallLetter("p6j13s").build());
				assertNotNull(own.await(10001, 5000));
				client().send(4002, NewAlarm.newBuilder().setCallLetter("p6j13s").setAlarmid(6102).setLevel(2).setAlarmTime(System.currentTimeMillis())
						.setGpsinfo(GpsSimpleInfo.newBuilder().setCallLetter("p6j13s")).build());
				AllotAlarm mine = allotted(own, "p6j13s");
				ack(own, mine, 0);
				own.send(3006, TransferAlarm.newBuilder().setDstusername("p6j13r").setCallLetter("p6j13s").setAlarmsn(mine.getAlarmsn()).setTransfermsg("p6").build());
				assertEquals(mine.getAlarmsn(), AllotTransferAlarm.parseFrom(seat.await(3007, 5000).getContent()).getAlarmsn());
				seat.send(10007, AllotTransferAlarm_ACK.newBuilder().setRetcode(0).setCallLetter("p6j13s").setAlarmsn(mine.getAlarmsn()).setSrcusername("p6j13a").build());
				// The transfer completes across centers: own gets a 10006 naming the remote seat.
				assertEquals("p6j13r", TransferAlarm_ACK.parseFrom(own.await(10006, 5000).getContent()).getDstusername());
				assertEquals("p6j13r", find("p6j13s").getseat().username);
				AlarmManager.alarmmanager.RemoveAlarm("p6j13s", mine.getAlarmsn());
				// the 3007 came after anything the misdirected allotment would have brought
				for (ComCenterBaseMessage msg : seat.drain())
					assertFalse(msg.getId() == 3002 && AllotAlarm.parseFrom(msg.getContent()).getCallLetter().equals("p6j13n"));
			}
		} catch (Throwable e) {
			// The child's log is printed before the failure is rethrown.
			System.out.println(new String(Files.readAllBytes(log.toPath())));
			throw e;
		} finally {
			center.destroy();
			// the child's ZooKeeper session lingers until it times out; then this center owns every unit again
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
				boolean alone = AlarmManager.alarmmanager.FindSeat("p6j13r") == null;
				// Units p60 to p67 must all belong to this center again before the loop ends.
				for (int i = 0; i < 8; i++) alone &= ZooKeeperAlarm.zookeeperalarm.CallLetterBelong("p6" + i);
				if (alone) break;
			}
		}
	}
}
