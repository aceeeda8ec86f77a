/*
 * Holds one vehicle alarm for the alarm-array code. It can be built from a GPS fix that the alarm
 * analysis flagged, or from fields received from another center or a client. In both cases the
 * alarm's name is looked up through AlarmManager's analyser. Seat and status change while the
 * alarm is being handled, through the volatile accessors.
 */
package cc.brarano.gboss.alarmarray;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One alarm of a vehicle. level runs 1 to 3 and picks the alarm list; status is 0 new, 1 alloted,
 * 2 accepted by its seat, 3 paused.
 */
public class AlarmInfo
{
	public String callLetter;
	public String alarmsn;
	public long alarmtime;
	public int alarmid;
	public String alarmname;
	public short level;
	public GBossDataBuff.GpsSimpleInfo gpsinfo;
	// 追加的警情id
	public ArrayList<Integer> appendidlist = new ArrayList<Integer>();
	// 是否已保存到数据库
	public boolean savedb = false;

	/**
	 * These two fields are volatile, so a seat or status set by one thread is seen by the others
	 * without locking.
	 */
	private volatile SeatClientInfo seat = null;
	private volatile short status = 0;

	// 警情分析后: statusid为报警id, listindex为报警列表序号(等级-1)
	public AlarmInfo(int statusid, short listindex, GpsInfo gpsinfo)
	{
		// Only the call letter, and the base and reference-position parts when present, are copied
		// into the smaller record this alarm keeps.
		GBossDataBuff.GpsSimpleInfo.Builder simple = GBossDataBuff.GpsSimpleInfo.newBuilder();
		simple.setCallLetter(gpsinfo.getCallLetter());
		if (gpsinfo.hasBaseInfo()) simple.setBaseInfo(gpsinfo.getBaseInfo());
		if (gpsinfo.hasReferPosition()) simple.setReferPosition(gpsinfo.getReferPosition());
		this.callLetter = gpsinfo.getCallLetter();
		this.alarmsn = NewAlarmSN();
		// The alarm time is the fix's GPS time, not the time it was received.
		this.alarmtime = gpsinfo.getBaseInfo().getGpsTime();
		this.alarmid = statusid;
		this.alarmname = AlarmManager.alarmmanager.alarmanalyse.GetAlarmName(statusid);
		// A list index of 0 gives level 1, and 2 gives level 3.
		this.level = (short) (listindex + 1);
		this.gpsinfo = simple.build();
	}

	// 来自其他中心或客户端的新警情
	public AlarmInfo(String callLetter, String alarmsn, long alarmtime, int alarmid, short level, GBossDataBuff.GpsSimpleInfo gpsinfo)
	{
		this.callLetter = callLetter;
		this.alarmsn = alarmsn;
		this.alarmtime = alarmtime;
		this.alarmid = alarmid;
		this.alarmname = AlarmManager.alarmmanager.alarmanalyse.GetAlarmName(alarmid);
		this.level = level;
		this.gpsinfo = gpsinfo;
	}

	public static String NewAlarmSN()
	{
		// Removing the hyphens from a random UUID leaves a 32-character hex serial.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public SeatClientInfo getseat()
	{
		return seat;
	}

	public void setseat(SeatClientInfo seat)
	{
		this.seat = seat;
	}

	public short getstatus()
	{
		return status;
	}

	public void setstatus(short status)
	{
		this.status = status;
	}
}
