/*
 * Generates a steady stream of identical fake GPS delivery messages across a range of consecutive
 * call letters. The rate is set so each call letter gets about one message per interval. run()
 * builds each message with CreateDeliverGPS and sends it through the session and producer
 * inherited from WriteActiveMQ. It commits every BATCH_SIZE_WRITE messages and at the end of each
 * round, adding the committed counts to StressTestDlg.writegpscount. After each round, the next
 * round's message count is recomputed from the elapsed time. Stop() zeroes calllettercount, which
 * ends the loop at its next check.
 */
package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.lib.util.SystemConfig;
import cc.brarano.lib.util.Util;

import com.google.protobuf.ByteString;

import javax.jms.BytesMessage;

public class WriteActiveMQGPS extends WriteActiveMQ {
	private long startcallletter = 28922819616L;
	/**
	 * The field is volatile because Stop is called from the dialog's thread while run reads it on
	 * the writer thread.
	 */
	private volatile int calllettercount = 8192;
	private int gpsinterval = 0;
	private int BATCH_SIZE_WRITE = 50;		// 每BATCH_SIZE_WRITE条记录提交一次

	public WriteActiveMQGPS(long startcallletter, int calllettercount, int gpsinterval){
		super("gps");
		this.startcallletter = startcallletter;
		this.calllettercount = calllettercount;
		this.gpsinterval = gpsinterval;
		// The configured batch size replaces the default of 50. A non-numeric value throws
		// NumberFormatException from this constructor.
		BATCH_SIZE_WRITE = Integer.valueOf(SystemConfig.getActiveMQProperty("batch_size_write"));
	}
	
	/**
	 * Every message carries the same fixed payload and position data. Only the call letter and the
	 * GPS time change between messages.
	 */
	private byte[] CreateDeliverGPS(long callletter){
		ComCenterDataBuff.DeliverGPS.Builder delivergps = ComCenterDataBuff.DeliverGPS.newBuilder();
		delivergps.setGatewayid(0);
		delivergps.setGatewaytype(0);
		GBossDataBuff.GpsInfo.Builder gpsinfo = delivergps.getGpsinfoBuilder();
		gpsinfo.setCallLetter(callletter + "");
		byte[] content = Util
				.str2bcd("5B903030303030303030303236284F4E4530333334313041323233322E373933344E31313430352E35383737453034372E3330303139303831343030303030303030295D");
		gpsinfo.setContent(ByteString.copyFrom(content));
		GBossDataBuff.GpsBaseInfo.Builder baseinfo = gpsinfo.getBaseInfoBuilder();
		// The time is truncated to a whole second, so 1234567 ms becomes 1234000.
		baseinfo.setGpsTime(System.currentTimeMillis() / 1000 * 1000);
		baseinfo.setLoc(true);
		baseinfo.setLat(22345000);
		baseinfo.setLng(113230000);
		baseinfo.setSpeed(605);
		baseinfo.setCourse(30);
		baseinfo.setTotalDistance(10500000);
		baseinfo.setOil(12050);
		baseinfo.addStatus(21);
		baseinfo.addStatus(22);
		baseinfo.addStatus(23);
		baseinfo.addStatus(24);
		GBossDataBuff.OBDInfo.Builder obdinfo = baseinfo.getObdInfoBuilder();
		obdinfo.setRemainOil(12050);
		obdinfo.setRemainPercentOil(501);
		obdinfo.setAverageOil(800);
		obdinfo.setHourOil(1050);
		obdinfo.setTotalDistance(1050000);
		obdinfo.setWaterTemperature(65);
		GBossDataBuff.GpsReferPosition.Builder referpos = gpsinfo.getReferPositionBuilder();
		referpos.setProvince("广东省");
		referpos.setCity("深圳市");
		referpos.setCounty("南山区");
		for (int j = 0; j < 2; j++) {
			GBossDataBuff.GpsRoadInfo.Builder road = referpos.addRoadsBuilder();
			road.setName("井冈山路");
			road.setLevel(1);
			road.setDistance(10);
			road.setId(10001);
			road.setLatOnRoad(22345678);
			road.setLngOnRoad(113231101);
		}
		for (int j = 0; j < 3; j++) {
			GBossDataBuff.GpsPointInfo.Builder point = referpos.addPointsBuilder();
			point.setName("井冈山酒店");
			point.setType(2);
			point.setDistance(50);
		}
		return delivergps.build().toByteArray();
	}
	
	@Override
	public void run(){
		long starttime, stoptime;
		starttime = System.currentTimeMillis();
		// The first round assumes a one-second span. For example, 102400 letters at 10000 ms gives
		// 10240 messages.
		int count = gpsinterval > 0 ? calllettercount * 1000 / gpsinterval : 0;		// 先按1秒计算发送条数
		int index = 0;
		while(calllettercount > 0 && gpsinterval > 0){			// 每gpsinterval毫秒发送一次calllettercount数据
			for(int i = 1; i <= count; i++){
				try {
					BytesMessage sendmsg = session.createBytesMessage();
					sendmsg.writeBytes(CreateDeliverGPS(startcallletter+index));
					producer.send(sendmsg);
					index++;
					// The index wraps to 0 after the last letter, so call letters are reused in a
					// cycle.
					if(index >= calllettercount) index = 0;
					// The counter grows only when a commit succeeds. A failed commit is silently
					// skipped.
					if(i%BATCH_SIZE_WRITE == 0){
						try {
							session.commit();			// 提交写入队列，成功后再修改状态
							StressTestDlg.writegpscount.addAndGet(BATCH_SIZE_WRITE);
						} catch (Exception e) {			// 写入队列失败
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {		// 未提交的数据
				session.commit();			// 提交写入队列，成功后再修改状态
				// This commits the tail of the round that fell short of a full batch: 10240 % 50 =
				// 40 messages.
				StressTestDlg.writegpscount.addAndGet(count % BATCH_SIZE_WRITE);
			} catch (Exception e) {			// 写入队列失败
			}
			
			stoptime = System.currentTimeMillis();
			// A round shorter than 100 ms is padded with a sleep, so the next count is not near
			// zero.
			if(stoptime - starttime < 100){
				try {
					sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 修正count
			stoptime = System.currentTimeMillis();
			// The next count is the letters due over the elapsed time. For example, 102400 * 1500
			// ms / 10000 = 15360.
			count = (int) (calllettercount * (stoptime-starttime) / gpsinterval);
			starttime = stoptime;
		}
		
	}
	
	public void Stop(){
		calllettercount = 0;
	}
}
