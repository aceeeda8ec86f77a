/*
 * Starts the center once and opens one HBase connection that all tests share. Each test writes
 * rows under keys from HBaseKeyUtil.getKey(callletter, time) into t_history and the other tables.
 * It then logs a TestClient in and sends requests by message number, awaiting the matching reply
 * number. Every test uses its own call letter, so rows written by other tests cannot change its
 * results. History replies are read page by page until the last-page flag and compared as lists of
 * minutes after T0.
 */
package cc.brarano.gboss.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.brarano.gboss.comcenter.CenterTestSupport;
import cc.brarano.gboss.comcenter.TestClient;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetHistoryInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetHistoryInfoNextPage;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetHistoryInfo_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.GetLastInfo_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.Login;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.StopHistoryInfo;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.StopHistoryInfo_ACK;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.lib.util.HBaseKeyUtil;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Last information (1013 -> 8013) and history (1014/1015/1016 -> 8014/8016) over the center's
 * WebSocket, for rows written here into HBase in the layout of the test tool.
 */
public class HbaseInfoTest {
	/**
	 * All row times are T0 plus whole minutes, so minutes() can recover each row's offset.
	 */
	private static final long T0 = 1700000000000L;
	private static final long MIN = 60000;
	/**
	 * This is the timeout in milliseconds for each awaited reply. Shorter 1000 ms waits show that
	 * no further reply comes.
	 */
	private static final long WAIT = 10000;
	private static HConnection connection;

	@BeforeClass
	public static void start() throws Exception {
		CenterTestSupport.startCenter();
		connection = HConnectionManager.createConnection(HbaseClientManager.hbaseclientmanager.config);
	}

	// a call letter of at most 20 bytes (the key width) used by no other test
	private static String callletter(String tag) {
		// The nanoTime remainder has at most 9 digits, so "p3" + "H" + 123456789 gives 12 bytes,
		// within the key width.
		return "p3" + tag + System.nanoTime() % 1000000000L;
	}

	/**
	 * Writes one row with two columns in the family: the call letter, and the serialized message
	 * under the given qualifier.
	 */
	private static void put(String tablename, String family, String callletter, long time, String qualifier, MessageLite data) throws Exception {
		try (HTableInterface table = connection.getTable(tablename)) {
			Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
			put.add(family.getBytes(), "callletter".getBytes(), callletter.getBytes());
			put.add(family.getBytes(), qualifier.getBytes(), data.toByteArray());
			table.put(put);
		}
	}

	private static GBossDataBuff.GpsBaseInfo gps(long time) {
		// Every fix has the same position, so only the time tells the rows apart.
		return GBossDataBuff.GpsBaseInfo.newBuilder().setGpsTime(time).setLat(22345000).setLng(113230000).build();
	}

	// GPS rows at T0 + 0..9 minutes
	private static String tenGps(String tag) throws Exception {
		String callletter = callletter(tag);
		for (int i = 0; i < 10; i++) {
			put("t_history", "gps", callletter, T0 + i * MIN, "baseinfo", gps(T0 + i * MIN));
		}
		return callletter;
	}

	private static TestClient login() throws Exception {
		TestClient client = new TestClient(CenterTestSupport.port("client_port"));
		// A login (1001) must be acknowledged with 8001 before the test sends any other request.
		client.send(1001, Login.newBuilder().setUsername("p3").setPassword("p3").build());
		assertNotNull(client.await(8001, WAIT));
		return client;
	}

	private static GetLastInfo_ACK last(TestClient client, String callletter, int infotype) throws Exception {
		GetLastInfo.Builder req = GetLastInfo.newBuilder().setInfoType(infotype).setSn("last" + infotype);
		// A null call letter leaves the list empty, which errorCodes uses to get retcode 13.
		if (callletter != null) req.addCallLetters(callletter);
		client.send(1013, req.build());
		ComCenterBaseMessage msg = client.await(8013, WAIT);
		assertNotNull("8013 for " + infotype, msg);
		GetLastInfo_ACK ack = GetLastInfo_ACK.parseFrom(msg.getContent());
		// The echoed sn shows that the 8013 reply answers this request.
		assertEquals("last" + infotype, ack.getSn());
		return ack;
	}

	private static GetHistoryInfo.Builder history(String callletter, long starttime, long endtime, int pagenumber, int totalnumber) {
		// The sn "h" + callletter is the one historyNextPageAndStop names in its 1015 and 1016
		// requests.
		return GetHistoryInfo.newBuilder().setCallLetter(callletter).setInfoType(2001).setStarttime(starttime)
				.setEndtime(endtime).setPageNumber(pagenumber).setTotalNumber(totalnumber).setSn("h" + callletter);
	}

	private static GetHistoryInfo_ACK page(TestClient client, long millis) throws Exception {
		ComCenterBaseMessage msg = client.await(8014, millis);
		// Returns null on timeout, so callers can assert that no page arrived.
		return msg == null ? null : GetHistoryInfo_ACK.parseFrom(msg.getContent());
	}

	// the minutes after T0 of one page's GPS fixes
	private static List<Long> minutes(GetHistoryInfo_ACK ack) {
		List<Long> list = new ArrayList<Long>();
		for (GBossDataBuff.GpsInfo info : ack.getGpsesList()) {
			// Integer division turns a gpsTime of T0 + 7 * MIN into 7.
			list.add((info.getBaseInfo().getGpsTime() - T0) / MIN);
		}
		return list;
	}

	// every page up to the one flagged last, as "[9, 8, 7][6]"
	private static String pages(TestClient client) throws Exception {
		StringBuilder text = new StringBuilder();
		// The loop stops only on the last-page flag. A page that does not arrive fails the
		// assertion after WAIT instead of blocking.
		while (true) {
			GetHistoryInfo_ACK ack = page(client, WAIT);
			assertNotNull("8014 after " + text, ack);
			assertEquals(0, ack.getRetcode());
			text.append(minutes(ack));
			// Removing ", " turns "[9, 8, 7][6]" into "[9,8,7][6]".
			if (ack.getLastPage()) return text.toString().replace(", ", ",");
		}
	}

	@Test
	public void lastInfoOfEachType() throws Exception {
		String cl = callletter("L");
		put("t_history", "gps", cl, T0, "baseinfo", gps(T0));
		put("t_history", "gps", cl, T0 + MIN, "baseinfo", gps(T0 + MIN));
		put("t_history", "gps", cl, T0 + 2 * MIN, "baseinfo", gps(T0 + 2 * MIN));
		put("t_obd", "obd", cl, T0, "data", GBossDataBuff.OBDInfo.newBuilder().setRemainOil(12050).build());
		put("t_operate", "operate", cl, T0, "data", GBossDataBuff.OperateData.newBuilder().setCallLetter(cl).setStopGps(gps(T0)).build());
		put("t_sm", "sm", cl, T0, "data", GBossDataBuff.ShortMessage.newBuilder().setCallLetter(cl).setMsg("old").build());
		put("t_sm", "sm", cl, T0 + MIN, "data", GBossDataBuff.ShortMessage.newBuilder().setCallLetter(cl).setMsg("new").build());
		GBossDataBuff.TravelInfo travel = GBossDataBuff.TravelInfo.newBuilder().setCallLetter(cl).setStartTime(T0 + MIN)
				.setEndTime(T0 + 2 * MIN).setEndGps(gps(T0 + 2 * MIN)).build();
		put("t_travel", "travel", cl, T0 + MIN, "data", travel);
		put("t_fault", "fault", cl, T0, "data", GBossDataBuff.FaultInfo.newBuilder().setCallLetter(cl).addFaultCode("P0301").build());
		put("t_alarm", "alarm", cl, T0, "baseinfo", gps(T0));

		try (TestClient client = login()) {
			GetLastInfo_ACK ack = last(client, cl, 2001);
			assertEquals(0, ack.getRetcode());
			// Three GPS rows were written, and the newest, at two minutes, is returned.
			assertEquals(T0 + 2 * MIN, ack.getGpses(0).getBaseInfo().getGpsTime());
			// the row has no OBD, so it comes from t_obd
			assertEquals(12050, ack.getGpses(0).getBaseInfo().getObdInfo().getRemainOil());
			assertEquals(T0, last(client, cl, 2002).getOperates(0).getStopGps().getGpsTime());
			assertEquals("new", last(client, cl, 2003).getSms(0).getMsg());
			// the travel's start fix is the first GPS of the travel, and is written back
			assertEquals(T0 + MIN, last(client, cl, 2005).getTravels(0).getStartGps().getGpsTime());
			try (HTableInterface table = connection.getTable("t_travel")) {
				// Reads back the travel row under the key it was written with.
				byte[] data = table.get(new Get(HBaseKeyUtil.getKey(cl, T0 + MIN))).getValue("travel".getBytes(), "data".getBytes());
				assertEquals(T0 + MIN, GBossDataBuff.TravelInfo.parseFrom(data).getStartGps().getGpsTime());
			}
			assertEquals("P0301", last(client, cl, 2006).getFaults(0).getFaultCode(0));
			assertEquals(T0, last(client, cl, 2007).getAlarms(0).getBaseInfo().getGpsTime());
		}
	}

	@Test
	public void errorCodes() throws Exception {
		String cl = callletter("E");
		put("t_history", "gps", cl, T0, "baseinfo", gps(T0));
		try (TestClient client = login()) {
			// last information: no call letter 13, unsupported type 16, no row 102
			assertEquals(13, last(client, null, 2001).getRetcode());
			assertEquals(16, last(client, cl, 2004).getRetcode());
			assertEquals(102, last(client, cl + "x", 2001).getRetcode());
			// history: no call letter 13, unsupported type 16, nothing in the range 103
			client.send(1014, history("", T0 - MIN, T0 + MIN, 10, 10).build());
			assertEquals(13, page(client, WAIT).getRetcode());
			client.send(1014, history(cl, T0 - MIN, T0 + MIN, 10, 10).setInfoType(2004).build());
			assertEquals(16, page(client, WAIT).getRetcode());
			// The only row is at T0, so this range from T0 + MIN to T0 + 2 * MIN is empty. The 103
			// reply also carries the last-page flag.
			client.send(1014, history(cl, T0 + MIN, T0 + 2 * MIN, 10, 10).build());
			GetHistoryInfo_ACK ack = page(client, WAIT);
			assertEquals(103, ack.getRetcode());
			assertTrue(ack.getLastPage());
			// a stop request that does not parse is answered 25
			client.send(1016, ByteString.copyFrom(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff }));
			assertEquals(25, StopHistoryInfo_ACK.parseFrom(client.await(8016, WAIT).getContent()).getRetcode());
		}
	}

	@Test
	public void historyInPages() throws Exception {
		String cl = tenGps("H");
		try (TestClient client = login()) {
			// a total of 7 is rounded up to whole pages of 3; newest first, the next pages come by themselves
			client.send(1014, history(cl, T0 - 1, T0 + 60 * MIN, 3, 7).build());
			assertEquals("[9,8,7][6,5,4][3,2,1]", pages(client));
		}
	}

	@Test
	public void historyOrderAndSmallPages() throws Exception {
		String cl = tenGps("R");
		try (TestClient client = login()) {
			// a range given backwards is turned round; reversed gives the oldest first
			client.send(1014, history(cl, T0 + 60 * MIN, T0 - 1, 4, 0).setReversed(true).build());
			assertEquals("[0,1,2,3][4,5,6,7][8,9]", pages(client));
			// a page of one row holds the whole row (GPS rows have several columns)
			client.send(1014, history(cl, T0 - 1, T0 + 60 * MIN, 1, 1).build());
			assertEquals("[9]", pages(client));
		}
	}

	@Test
	public void historyNextPageAndStop() throws Exception {
		String cl = tenGps("N");
		// This matches the sn that history() sets, so the 1015 and 1016 requests below name the
		// first request.
		String sn = "h" + cl;
		try (TestClient client = login()) {
			// without automatic next page only the first page comes
			client.send(1014, history(cl, T0 - 1, T0 + 60 * MIN, 3, 0).setAutonextpage(false).build());
			GetHistoryInfo_ACK ack = page(client, WAIT);
			assertEquals("[9, 8, 7]", minutes(ack).toString());
			assertFalse(ack.getLastPage());
			assertNull(page(client, 1000));
			// 1015 asks for more pages; no row is lost between pages
			client.send(1015, GetHistoryInfoNextPage.newBuilder().setCallLetter(cl).setInfoType(2001).setSn(sn).setPages(2).build());
			assertEquals("[6, 5, 4]", minutes(page(client, WAIT)).toString());
			assertEquals("[3, 2, 1]", minutes(page(client, WAIT)).toString());
			assertNull(page(client, 1000));
			// Without setPages this still yields the one remaining page, [0], flagged last.
			client.send(1015, GetHistoryInfoNextPage.newBuilder().setCallLetter(cl).setInfoType(2001).setSn(sn).build());
			assertEquals("[0]", pages(client));
			// a finished request has no next page
			client.send(1015, GetHistoryInfoNextPage.newBuilder().setCallLetter(cl).setInfoType(2001).setSn(sn).build());
			assertEquals(28, page(client, WAIT).getRetcode());
			// next pages end with the one that reaches the total, though more were asked for
			client.send(1014, history(cl, T0 - 1, T0 + 60 * MIN, 3, 6).setAutonextpage(false).setSn("six").build());
			assertEquals("[9, 8, 7]", minutes(page(client, WAIT)).toString());
			// Three pages are asked for, but only one remains within the total, and it is flagged
			// last.
			client.send(1015, GetHistoryInfoNextPage.newBuilder().setCallLetter(cl).setInfoType(2001).setSn("six").setPages(3).build());
			assertEquals("[6,5,4]", pages(client));
			assertNull(page(client, 1000));

			// 1016 stops a running request; then it has no next page and cannot be stopped again
			client.send(1014, history(cl, T0 - 1, T0 + 60 * MIN, 3, 0).setAutonextpage(false).setSn("stop").build());
			assertFalse(page(client, WAIT).getLastPage());
			StopHistoryInfo stop = StopHistoryInfo.newBuilder().setCallLetter(cl).setInfoType(2001).setSn("stop").build();
			client.send(1016, stop);
			StopHistoryInfo_ACK stopack = StopHistoryInfo_ACK.parseFrom(client.await(8016, WAIT).getContent());
			assertEquals(0, stopack.getRetcode());
			assertEquals("stop", stopack.getSn());
			client.send(1015, GetHistoryInfoNextPage.newBuilder().setCallLetter(cl).setInfoType(2001).setSn("stop").build());
			// After a stop, a next-page request gets the same 28 as a finished request, and so
			// does a second stop.
			assertEquals(28, page(client, WAIT).getRetcode());
			client.send(1016, stop);
			assertEquals(28, StopHistoryInfo_ACK.parseFrom(client.await(8016, WAIT).getContent()).getRetcode());
		}
	}
}
