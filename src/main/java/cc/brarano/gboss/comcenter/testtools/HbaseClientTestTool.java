/*
 * Fills the HBase tables with generated rows so the center's readers have data to serve. init()
 * opens the static connection, and every WriteHbase built afterwards gets its table from it. Each
 * Write method starts one writer thread and returns at once: usually an anonymous WriteHbase whose
 * CreatePut turns one call letter and one timestamp into a Put, and for faults a WriteHbaseFault.
 * Row keys come from HBaseKeyUtil.getKey(callletter, time), and the GPS-shaped payloads come from
 * CreateBaseInfo and CreateReferPosition, which hold fixed sample values. An IOException while
 * creating a writer shows an error dialog; the thread itself reports when it has finished.
 */
package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.hbase.AlarmLastInfo;
import cc.brarano.gboss.hbase.GpsLastInfo;
import cc.brarano.gboss.hbase.OBDTable;
import cc.brarano.gboss.hbase.OperateDataLastInfo;
import cc.brarano.gboss.hbase.SmsLastInfo;
import cc.brarano.gboss.hbase.TravelLastInfo;
import cc.brarano.lib.util.HBaseKeyUtil;
import cc.brarano.lib.util.SystemConfig;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Put;

/**
 * Writes sample rows into the tables the center's hbase readers read. Each Write method starts
 * one writer thread over the ';'-separated call letters, from starttime to stoptime (epoch ms)
 * at interval ms. init() must run first.
 */
public class HbaseClientTestTool {
	/**
	 * Shared by every writer in this package. It stays null until init() succeeds, and the
	 * WriteHbase constructor calls getTable on it.
	 */
	public static HConnection connection = null;

	/**
	 * Reads the ZooKeeper quorum and client port from SystemConfig's hbase properties. If
	 * createConnection fails, the stack trace is printed and connection keeps its old value.
	 */
	public static void init() {
		Configuration config = HBaseConfiguration.create();
		config.set("hbase.zookeeper.quorum", SystemConfig.getHbaseProperties("hbase.zookeeper.quorum"));
		config.set("hbase.zookeeper.property.clientPort", SystemConfig.getHbaseProperties("hbase.zookeeper.property.clientPort"));
		try {
			connection = HConnectionManager.createConnection(config);
			System.out.println("hbase connected.");
		} catch (IOException e) {
			System.out.println("hbase unconnected:");
			e.printStackTrace();
		}
	}

	/**
	 * GPS rows in t_history carry no OBD, so the center's last GPS takes it from t_obd.
	 */
	public static void WriteGPS(String callletters, long starttime, long stoptime, int interval) {
		try {
			// The WriteHbase constructor opens t_history and splits callletters on ';', so an
			// IOException from getTable is caught below. start() runs the write loop on a new
			// thread, so this method returns before any row is written.
			new WriteHbase("t_history", callletters, starttime, stoptime, interval) {
				@Override
				protected Put CreatePut(String callletter, long time) {
					// Every table here uses the same key from call letter and time. Writing the
					// same letter and time again therefore targets the same row.
					Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
					put.add(GpsLastInfo.family, GpsLastInfo.qualifier_callLetter, callletter.getBytes());
					// A first status of 21 gives status values 21, 22, 23 and 24.
					put.add(GpsLastInfo.family, GpsLastInfo.qualifier_base, CreateBaseInfo(time, 21).toByteArray());
					put.add(GpsLastInfo.family, GpsLastInfo.qualifier_referposition, CreateReferPosition().toByteArray());
					return put;
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入GPS到Hbase失败");
		}
	}

	public static void WriteOperateData(String callletters, long starttime, long stoptime, int interval) {
		try {
			new WriteHbase("t_operate", callletters, starttime, stoptime, interval) {
				@Override
				protected Put CreatePut(String callletter, long time) {
					// One trip record: the base values are fixed samples, and only the call letter
					// and the two fixes change per row.
					GBossDataBuff.OperateData.Builder operatedata = GBossDataBuff.OperateData.newBuilder();
					operatedata.setCallLetter(callletter);
					GBossDataBuff.OperateDataBaseInfo.Builder baseinfo = operatedata.getBaseInfoBuilder();
					baseinfo.setPrice(240);
					baseinfo.setCountTime(300);
					baseinfo.setOperateMoney(300);
					baseinfo.setOperateMile(300000);
					baseinfo.setNullMile(500);
					baseinfo.setSequenceNo(100);
					// 营运开始于30分钟前
					operatedata.setStartGps(CreateBaseInfo(time - 1800000, 21));
					operatedata.setStartPoi(CreateReferPosition());
					// The stop fix is at the row time with statuses 31 to 34. The start fix has
					// statuses 21 to 24.
					operatedata.setStopGps(CreateBaseInfo(time, 31));
					operatedata.setStopPoi(CreateReferPosition());

					Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
					put.add(OperateDataLastInfo.family, OperateDataLastInfo.qualifier_callLetter, callletter.getBytes());
					put.add(OperateDataLastInfo.family, OperateDataLastInfo.qualifier_data, operatedata.build().toByteArray());
					return put;
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入营运数据到Hbase失败");
		}
	}

	public static void WriteSms(String callletters, long starttime, long stoptime, int interval) {
		try {
			new WriteHbase("t_sm", callletters, starttime, stoptime, interval) {
				@Override
				protected Put CreatePut(String callletter, long time) {
					GBossDataBuff.ShortMessage.Builder sm = GBossDataBuff.ShortMessage.newBuilder();
					sm.setCallLetter(callletter);
					sm.setMsg("测试短信");
					// The receive time equals the row's key time, so each row's message time
					// matches its key.
					sm.setRecvTime(time);

					Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
					put.add(SmsLastInfo.family, SmsLastInfo.qualifier_callLetter, callletter.getBytes());
					put.add(SmsLastInfo.family, SmsLastInfo.qualifier_data, sm.build().toByteArray());
					return put;
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入短信到Hbase失败");
		}
	}

	/**
	 * A travel starts at each time and lasts one interval. It has no start fix, so the center
	 * fills it from t_history.
	 */
	public static void WriteTravel(String callletters, long starttime, long stoptime, int interval) {
		try {
			new WriteHbase("t_travel", callletters, starttime, stoptime, interval) {
				@Override
				protected Put CreatePut(String callletter, long time) {
					// A travel record, stored with the same fixed numbers in every row.
					GBossDataBuff.TravelInfo.Builder travel = GBossDataBuff.TravelInfo.newBuilder();
					travel.setCallLetter(callletter);
					travel.setStartTime(time);
					// Inside the anonymous subclass, interval names the inherited WriteHbase
					// field, which was set from the same argument. With time 1000000 and interval
					// 60000, the end time is 1060000.
					travel.setEndTime(time + interval);
					travel.setDistance(100000);
					travel.setMaxSpeed(900);
					travel.setOverSpeedTime(10);
					travel.setAverageSpeed(11);
					travel.setTotalOil(15);
					travel.setAverageOil(16);
					// The end fix is taken at the travel's end time, with statuses 21 to 24.
					travel.setEndGps(CreateBaseInfo(time + interval, 21));
					travel.setEndReferPos(CreateReferPosition());

					// 键同TravelTable: 呼号+开始时间
					Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
					put.add(TravelLastInfo.family, TravelLastInfo.qualifier_callLetter, callletter.getBytes());
					put.add(TravelLastInfo.family, TravelLastInfo.qualifier_data, travel.build().toByteArray());
					return put;
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入行程到Hbase失败");
		}
	}

	public static void WriteFault(String callletters, long starttime, long stoptime, int interval) {
		try {
			// Fault rows come from WriteHbaseFault rather than an anonymous subclass. An
			// IOException while creating it is reported the same way as in the other methods.
			new WriteHbaseFault(callletters, starttime, stoptime, interval).start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入故障到Hbase失败");
		}
	}

	public static void WriteAlarm(String callletters, long starttime, long stoptime, int interval) {
		try {
			new WriteHbase("t_alarm", callletters, starttime, stoptime, interval) {
				@Override
				protected Put CreatePut(String callletter, long time) {
					Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
					put.add(AlarmLastInfo.family, AlarmLastInfo.qualifier_callLetter, callletter.getBytes());
					// 报警状态1~4
					put.add(AlarmLastInfo.family, AlarmLastInfo.qualifier_base, CreateBaseInfo(time, 1).toByteArray());
					// The alarm row has the same layout as a GPS row, with base and refer-position
					// cells. Only the status range differs: 1 to 4 here.
					put.add(AlarmLastInfo.family, AlarmLastInfo.qualifier_referposition, CreateReferPosition().toByteArray());
					return put;
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入报警到Hbase失败");
		}
	}

	public static void WriteOBD(String callletters, long starttime, long stoptime, int interval) {
		try {
			new WriteHbase("t_obd", callletters, starttime, stoptime, interval) {
				@Override
				protected Put CreatePut(String callletter, long time) {
					// Only OBD readings are stored, with no time or position fields. The row time
					// is carried by the key alone.
					GBossDataBuff.OBDInfo.Builder obdinfo = GBossDataBuff.OBDInfo.newBuilder();
					obdinfo.setRemainOil(12050);
					obdinfo.setRemainPercentOil(501);
					obdinfo.setAverageOil(800);
					obdinfo.setHourOil(1050);
					obdinfo.setTotalDistance(1050000);
					obdinfo.setWaterTemperature(65);

					Put put = new Put(HBaseKeyUtil.getKey(callletter, time));
					// Keyed the same way as the GPS rows, so an OBD row and a GPS row written with
					// the same letter and time share a key.
					put.add(OBDTable.family, OBDTable.qualifier_callLetter, callletter.getBytes());
					put.add(OBDTable.family, OBDTable.qualifier_data, obdinfo.build().toByteArray());
					return put;
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入OBD到Hbase失败");
		}
	}

	/**
	 * A fixed position at the given time, with status values firststatus to firststatus+3.
	 */
	private static GBossDataBuff.GpsBaseInfo CreateBaseInfo(long time, int firststatus) {
		GBossDataBuff.GpsBaseInfo.Builder baseinfo = GBossDataBuff.GpsBaseInfo.newBuilder();
		baseinfo.setGpsTime(time);
		baseinfo.setLoc(true);
		baseinfo.setLat(22345000);
		baseinfo.setLng(113230000);
		baseinfo.setSpeed(605);
		baseinfo.setCourse(30);
		baseinfo.setTotalDistance(1050000);
		baseinfo.setOil(12050);
		// Adds exactly four statuses. For example, a firststatus of 21 gives 21, 22, 23 and 24.
		for (int j = 0; j < 4; j++) {
			baseinfo.addStatus(firststatus + j);
		}
		return baseinfo.build();
	}

	/**
	 * Builds one address with one road and one point of interest. It takes no input, so every row
	 * gets an identical refer position.
	 */
	private static GBossDataBuff.GpsReferPosition CreateReferPosition() {
		GBossDataBuff.GpsReferPosition.Builder referpos = GBossDataBuff.GpsReferPosition.newBuilder();
		referpos.setProvince("广东省");
		referpos.setCity("深圳市");
		referpos.setCounty("南山区");
		GBossDataBuff.GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
		road.setName("井冈山路");
		road.setLevel(1);
		road.setDistance(10);
		road.setId(10001);
		road.setLatOnRoad(22345678);
		road.setLngOnRoad(113231101);
		GBossDataBuff.GpsPointInfo.Builder point = referpos.addPointsBuilder();
		point.setName("井冈山酒店");
		point.setType(2);
		point.setDistance(50);
		return referpos.build();
	}
}
