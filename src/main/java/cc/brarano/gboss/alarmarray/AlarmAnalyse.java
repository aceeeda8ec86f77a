/*
 * Keeps alarm-filter configuration in memory and decides, for each GPS report, whether it raises
 * an alarm and which one. A background thread refreshes six concurrent maps from the database.
 * Each pass opens a connection, reads only rows whose LASTUPDATE is newer than that table's
 * watermark, merges them into its map, then sleeps five seconds. Handle runs on the caller's
 * thread and builds an AlarmResult. Analyse then tries, in order, a temporary per-vehicle
 * override, must-alarm statuses, per-vehicle rules, department rules and industry suppression, and
 * the first step that claims the report ends the search. Init must run before Handle, because it
 * creates the maps and starts the refresh thread.
 */
package cc.brarano.gboss.alarmarray;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;
import cc.brarano.gboss.database.DBUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定时从数据库读取报警过滤配置，并对GPS数据进行报警分析。
 */
public class AlarmAnalyse extends Thread {
	/**
	 * Filter codes, carried as shorts in the filter fields and in AlarmResult.filter. Handle
	 * forwards a result only when its filter differs from NOALARM's 1, so results carrying ALARM
	 * (0) or DATABASE (2) both go on to AlarmManager.
	 */
	public enum ALARMFILTERTYPE {
		ALARM((short)0),
		NOALARM((short)1),
		DATABASE((short)2);
		
		private short value;
		
		private ALARMFILTERTYPE(short v) {
			this.value = v;
		}
		
		public short GetValue() {
			return value;
		}
	}
	
	/**
	 * One t_callletter row, keyed in callerinfomap by call letter. isstop makes Analyse skip every
	 * step except the must-alarm check, and isdeleted is only read while merging, to drop the
	 * entry.
	 */
	static class CallerInfo {
		public int unitid;
		public String callLetter;
		public String departcode;
		public short industry;
		public boolean isstop;
		public boolean isdeleted;
		
		public CallerInfo() {
			unitid = 0;
			callLetter = "";
			departcode = "";
			industry = 0;
			isstop = false;
			isdeleted = false;
		}
	}
	
	/**
	 * Definition of one status id. daybegin and dayend are minutes of the day from GetMinutes. A
	 * lower level wins whenever two candidates compete, and ismust lets AnalyseMustAlarm raise the
	 * status even for a stopped caller.
	 */
	static class StatusAlarm {
		public int statusid;
		public String statusname;
		public short daybegin;
		public short dayend;
		public short level;
		public boolean ismust;
		public boolean isdeleted;
		
		public StatusAlarm() {
			statusid = 0;
			statusname = "";
			daybegin = 0;
			dayend = 0;
			level = 1;
			ismust = false;
			isdeleted = false;
		}
	}
	
	/**
	 * A temporary override for one vehicle: until stoptime (epoch milliseconds) every report from
	 * it gets alarm alarmid with this filter.
	 */
	private static class VehicleStatus {
		public String callLetter;
		public long stoptime;
		public int alarmid;
		public short filter;
		public boolean isdeleted;
		
		public VehicleStatus() {
			callLetter = "";
			stoptime = 0;
			alarmid = 0;
			filter = 0;
			isdeleted = false;
		}
	}

	/**
	 * One rule row. analyseid identifies the rule when a later read replaces or deletes it,
	 * statuses lists the status ids it covers, and daybegin/dayend give the minute window in which
	 * it applies.
	 */
	private static class AlarmFilterInfo {
		public ArrayList<Integer> statuses;
		public long analyseid;
		public short filter;
		public short daybegin;
		public short dayend;
		public boolean isdeleted;
		
		public AlarmFilterInfo() {
			statuses = new ArrayList<Integer>();
			analyseid = 0;
			filter = 0;
			daybegin = 0;
			dayend = 0;
			isdeleted = false;
		}
	}
	
	/**
	 * All rules for one call letter. The list is a CopyOnWriteArrayList so analysing threads can
	 * iterate it while the refresh thread replaces or removes entries in place.
	 */
	private static class VehicleAlarm {
		public String callLetter;
		public CopyOnWriteArrayList<AlarmFilterInfo> filterlist;
		
		public VehicleAlarm() {
			callLetter = "";
			filterlist = new CopyOnWriteArrayList<AlarmFilterInfo>();
		}
	}
	
	/**
	 * All rules for one department code, kept with the highest analyseid first (see
	 * ReadDepartAlarm).
	 */
	private static class DepartAlarm {
		public String departcode;
		public CopyOnWriteArrayList<AlarmFilterInfo> filterlist;
		
		public DepartAlarm() {
			departcode = "";
			filterlist = new CopyOnWriteArrayList<AlarmFilterInfo>();
		}
	}
	
	/**
	 * Suppression rules for one industry id. It is only consulted through IndustryIsFilter.
	 */
	private static class IndustryAlarm {
		public short industryid;
		public CopyOnWriteArrayList<AlarmFilterInfo> filterlist;
		
		public IndustryAlarm() {
			industryid = 0;
			filterlist = new CopyOnWriteArrayList<AlarmFilterInfo>();
		}
	}
	
    /**
     * Each map pairs with a lasttime watermark: the greatest LASTUPDATE read so far, in
     * milliseconds. Only the refresh thread writes it, and it is sent as the lower bound of the
     * next query, so the starting value 0 loads every row on the first pass.
     */
    private ConcurrentHashMap<String, CallerInfo> callerinfomap;
    private long callerinfolasttime;
    
    private ConcurrentHashMap<String, VehicleStatus> vehiclestatusmap;
    private long vehiclestatuslasttime;
    
    private ConcurrentHashMap<String, VehicleAlarm> vehiclealarmmap;
    private long vehiclealarmlasttime;
    
    private ConcurrentHashMap<String, DepartAlarm> departalarmmap;
    private long departalarmlasttime;
    
    private ConcurrentHashMap<Short, IndustryAlarm> industryalarmmap;
    private long industryalarmlasttime;
    
    private ConcurrentHashMap<Integer, StatusAlarm> statusalarmmap;
    private long statusalarmlasttime;
    
    /**
     * Names the refresh thread. No map exists until Init runs.
     */
    public AlarmAnalyse() {
    	super("ReadAlarmFilterFromDatabase");
    }
    
    /**
     * Call once, before any Handle or GetAlarmName call. A second call would start the same Thread
     * again, which Thread.start rejects with an exception.
     */
    public void Init() {
    	callerinfomap = new ConcurrentHashMap<String, CallerInfo>();
    	callerinfolasttime = 0;
    	vehiclestatusmap = new ConcurrentHashMap<String, VehicleStatus>();
    	vehiclestatuslasttime = 0;
    	vehiclealarmmap = new ConcurrentHashMap<String, VehicleAlarm>();
    	vehiclealarmlasttime = 0;
    	departalarmmap = new ConcurrentHashMap<String, DepartAlarm>();
    	departalarmlasttime = 0;
    	industryalarmmap = new ConcurrentHashMap<Short, IndustryAlarm>();
    	industryalarmlasttime = 0;
    	statusalarmmap = new ConcurrentHashMap<Integer, StatusAlarm>();
    	statusalarmlasttime = 0;
    	
    	// Started only after every map and watermark is set, so run never sees a null map.
    	this.start();
    	System.out.println("AlarmAnalyse Thread inited.");
    }
    
    /**
     * Returns an empty string for an id that was never loaded, or was removed for being deleted or
     * having level 0.
     */
    public String GetAlarmName(int alarmid) {
    	StatusAlarm alarm = statusalarmmap.get(alarmid);
    	if (alarm == null) {
    		return "";
    	}
    	return alarm.statusname;
    }
    
    /**
     * Carries one report's decision through Analyse. It starts with no alarm and NOALARM, the
     * Analyse steps fill alarm and filter, and Handle passes the finished object to AppendAlarm.
     * It is an inner class because its constructor reads the outer instance's callerinfomap.
     */
    public class AlarmResult {
		public CallerInfo callerinfo;
    	public StatusAlarm alarm;
    	public short filter;
    	private short gpstime;
    	
    	/**
    	 * gpstime is minutes since local midnight of the GPS timestamp in the JVM default time
    	 * zone, e.g. 14:05 gives 845. callerinfo is null for a call letter not yet loaded, and
    	 * Handle then drops the report.
    	 */
    	public AlarmResult(GpsInfo gpsinfo) {
    		callerinfo = callerinfomap.get(gpsinfo.getCallLetter());
    		alarm = null;
    		// The default lets Handle drop any report that no step claims.
    		filter = ALARMFILTERTYPE.NOALARM.value;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new java.util.Date(gpsinfo.getBaseInfo().getGpsTime()));
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			gpstime = (short) (hour * 60 + minute);
    	}
    }

	/**
	 * Tests whether minute-of-day time lies in the window from begin to end, with both ends
	 * inclusive. A 0 at either end means no window, so a window starting or ending at 00:00 never
	 * matches. Example with begin < end: 480..1080 (08:00-18:00) matches 845. Example with begin >
	 * end, which wraps past midnight: 1320..360 (22:00-06:00) rejects 845 because 360 < 845 <
	 * 1320, and accepts 30 and 1350.
	 */
	public static boolean CompareAlarmTime(short begin, short end, short time) {
		if (begin == 0 || end == 0 || begin == end) {
			return false;
		}
		
		if (begin < end) {
			if (begin <= time && time <= end) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if (end < time && time < begin) {
				return false;
			}
			else {
				return true;
			}
		}
	}
	
    /**
     * Entry point for each decoded GPS report. It reads the maps without locking while the refresh
     * thread updates them.
     */
    public void Handle(GpsInfo gpsinfo) {
    	AlarmResult alarmresult = new AlarmResult(gpsinfo);
    	if (alarmresult.callerinfo == null) {
    		return;
    	}
    	
    	Analyse(gpsinfo, alarmresult);
    	
    	// Both tests are needed. A step can claim the report with a null alarm (an override naming
    	// an unknown status), and a matching rule whose filter is NOALARM exists to suppress the
    	// alarm.
    	if (alarmresult.alarm == null || alarmresult.filter == ALARMFILTERTYPE.NOALARM.value) {
    		return;
    	}
    	
    	// alarmmanager is a static instance held by AlarmManager.
    	AlarmManager.alarmmanager.AppendAlarm(alarmresult, gpsinfo);
    }

	/**
	 * Order matters: the first step returning true decides. AnalyseVehicleAlarm returns true
	 * whenever the call letter has any rule list, even if no window matched. AnalyseDepartAlarm
	 * likewise returns true once any ancestor code has rules. So a vehicle with its own rules
	 * never reaches department or industry handling.
	 */
	private void Analyse(GpsInfo gpsinfo, AlarmResult alarmresult) {
		if (AnalyseVehicleStatus(gpsinfo, alarmresult)) {
			return;
		}
		
		if (AnalyseMustAlarm(gpsinfo, alarmresult)) {
			return;
		}
		
		// A stopped caller gets only must alarms, since AnalyseVehicleStatus also declines stopped
		// callers.
		if (alarmresult.callerinfo.isstop) {
			return;
		}
		
		if (AnalyseVehicleAlarm(gpsinfo, alarmresult)) {
			return;
		}
		
		if (AnalyseDepartAlarm(gpsinfo, alarmresult)) {
			return;
		}
		
		if (AnalyseIndustryAlarm(gpsinfo, alarmresult)) {
			return;
		}
	}
	
	/**
	 * Claims the report when the call letter has an override whose stoptime is still ahead. alarm
	 * comes from statusalarmmap and may be null if that id is not loaded; the report is then
	 * claimed yet dropped by Handle.
	 */
	private boolean AnalyseVehicleStatus(GpsInfo gpsinfo, AlarmResult alarmresult) {
		if (alarmresult.callerinfo.isstop) {
			return false;
		}
		
		VehicleStatus vehiclestatus = vehiclestatusmap.get(gpsinfo.getCallLetter());
		if (vehiclestatus == null) {
			return false;
		}
		
		// Expiry is checked again here because the map is only pruned when a row for the same
		// vehicle is read again.
		if (vehiclestatus.isdeleted || vehiclestatus.stoptime < System.currentTimeMillis()) {
			return false;
		}
		
		alarmresult.alarm = statusalarmmap.get(vehiclestatus.alarmid);
		alarmresult.filter = vehiclestatus.filter;
		
		return true;
	}

	/**
	 * The first status in the report that is configured as must and whose window holds the GPS
	 * time wins, with filter ALARM. When it returns false, alarm is left null for the later
	 * steps.
	 */
	private boolean AnalyseMustAlarm(GpsInfo gpsinfo, AlarmResult alarmresult) {
		// Statuses are tried in the order the report lists them, so among several must statuses
		// the earliest in the list wins, not the lowest level.
		for (Integer statusid : gpsinfo.getBaseInfo().getStatusList()) {
			alarmresult.alarm = statusalarmmap.get(statusid);
			if (alarmresult.alarm != null && alarmresult.alarm.ismust) {
				if (CompareAlarmTime(alarmresult.alarm.daybegin, alarmresult.alarm.dayend, alarmresult.gpstime)) {
					alarmresult.filter = ALARMFILTERTYPE.ALARM.value;
					return true;
				}
			}
		}
		
		// The loop leaves the last status looked up in alarm, so it must be cleared or later steps
		// would compare against it.
		alarmresult.alarm = null;
		return false;
	}
	
	/**
	 * The candidates are the status ids listed in each rule whose window holds gpstime, not the
	 * statuses in the report. The lowest level among them wins and takes that rule's filter. For
	 * example, rules listing level 3 then level 1 end with level 1. On a level tie the first one
	 * seen stays, because the test is strictly greater.
	 */
	private boolean AnalyseVehicleAlarm(GpsInfo gpsinfo, AlarmResult alarmresult) {
		VehicleAlarm vehiclealarm = vehiclealarmmap.get(gpsinfo.getCallLetter());
		if (vehiclealarm == null) {
			return false;
		}
		
		for (AlarmFilterInfo info : vehiclealarm.filterlist) {
			if (!CompareAlarmTime(info.daybegin, info.dayend, alarmresult.gpstime)) {
				continue;
			}
			
			for (int status : info.statuses) {
				StatusAlarm alarm = statusalarmmap.get(status);
				if (alarm == null) {
					continue;
				}
				
				// alarm is always null on entry here, because AnalyseMustAlarm cleared it, so the
				// first loaded status seeds the choice.
				if (alarmresult.alarm == null || 
					(alarmresult.alarm != null && alarmresult.alarm.level > alarm.level)) {
					alarmresult.alarm = alarm;
					alarmresult.filter = info.filter;
				}
			}
		}
		
		return true;
	}

	/**
	 * Same selection as AnalyseVehicleAlarm, applied to the nearest department that has rules.
	 * Example: "001002003" tries "001002003", then "001002", then "001", and stops at the first
	 * code found, even if none of its windows match. A code shorter than three characters returns
	 * false at once.
	 */
	private boolean AnalyseDepartAlarm(GpsInfo gpsinfo, AlarmResult alarmresult) {
		// 从完整部门编码开始，每次去掉末尾3位逐级向上查找
		StringBuilder strdepartcode = new StringBuilder(alarmresult.callerinfo.departcode);
		// A length that is not a multiple of three stops early. "00100" tries "00100", is cut to
		// "00", and ends.
		while (strdepartcode.length() >= 3) {
			DepartAlarm departalarm = departalarmmap.get(strdepartcode.toString());
			if (departalarm != null) {
				for (AlarmFilterInfo info : departalarm.filterlist) {
					if (!CompareAlarmTime(info.daybegin, info.dayend, alarmresult.gpstime)) {
						continue;
					}
					
					for (int status : info.statuses) {
						StatusAlarm alarm = statusalarmmap.get(status);
						if (alarm == null) {
							continue;
						}
						
						if (alarmresult.alarm == null || 
							(alarmresult.alarm != null && alarmresult.alarm.level > alarm.level)) {
							alarmresult.alarm = alarm;
							alarmresult.filter = info.filter;
						}
					}
				}
				
				return true;
			}
			
			// Drops the last three characters, which is one level of the code.
			strdepartcode = strdepartcode.delete(strdepartcode.length() - 3, strdepartcode.length());
		}
		
		return false;
	}
	
	/**
	 * Only runs when neither the vehicle nor any of its departments has rules. Among the report's
	 * loaded statuses it picks the lowest level that the caller's industry does not suppress right
	 * now, always with filter ALARM. Example: statuses 5 (level 2) and 9 (level 1), with 9
	 * suppressed in this window, gives 5.
	 */
	private boolean AnalyseIndustryAlarm(GpsInfo gpsinfo, AlarmResult alarmresult) {
		for (Integer status : gpsinfo.getBaseInfo().getStatusList()) {
			StatusAlarm alarm = statusalarmmap.get(status);
			if (alarm == null) {
				continue;
			}
			
			// The level test comes first, so the industry lookup only runs for a status that would
			// win.
			if (alarmresult.alarm == null || 
				(alarmresult.alarm != null && alarmresult.alarm.level > alarm.level)) {
				
				// A suppressed status is skipped entirely, so a higher-level status that is not
				// suppressed can still be chosen.
				if (IndustryIsFilter(status, alarmresult)) {
					continue;
				}
				
				alarmresult.alarm = alarm;
				alarmresult.filter = ALARMFILTERTYPE.ALARM.value;
			}
		}
		
		if (alarmresult.alarm != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * True when any industry rule whose window holds gpstime lists alarmid. The rule's filter
	 * value is not read; being listed is what suppresses. A caller whose industry has no rules is
	 * never filtered.
	 */
	private boolean IndustryIsFilter(int alarmid, AlarmResult alarmresult) {
		IndustryAlarm industryalarm = industryalarmmap.get(alarmresult.callerinfo.industry);
		if (industryalarm == null) {
			return false;
		}
		for (AlarmFilterInfo info : industryalarm.filterlist) {
			if (!CompareAlarmTime(info.daybegin, info.dayend, alarmresult.gpstime)) {
				continue;
			}
			
			for (int status : info.statuses) {
				if (status == alarmid) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Refresh loop with no exit. An exception from any read is printed and skips the remaining
	 * reads of that pass. The connection is closed and the thread sleeps before the next pass,
	 * which starts again with ReadCallerInfo.
	 */
	public void run() {
    	Connection readcon = null;
    	while (true) {
    		try {
    			readcon = DBUtil.openConnection();

    			ReadCallerInfo(readcon);
    			ReadStatusAlarm(readcon);
    			ReadVehicleStatus(readcon);
    			ReadVehicleAlarm(readcon);
    			ReadDepartAlarm(readcon);
    			ReadIndustryAlarm(readcon);
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		finally {
    			try {
    				if (readcon != null) {
    					readcon.close();
    					readcon = null;
    				}
    			
    				// The sleep sits in finally so a failed pass also waits five seconds. The
    				// empty catch swallows an interrupt, so the loop keeps running.
    				Thread.sleep(5000);
    			}
    			catch (Exception e) {
    			}
    		}
    	}
	}

	/**
	 * Converts "HH:MM" to minutes of the day, e.g. "22:30" gives 1350. Null, or text without
	 * exactly one colon such as "08:00:00", gives 0, which CompareAlarmTime treats as no window.
	 * Non-numeric parts throw and abort the pass.
	 */
	private short GetMinutes(String strHourMinute) {
		int ret = 0;
		
		if (strHourMinute != null) {
			String[] strlist = strHourMinute.split(":");
			if (strlist.length == 2) {
				ret = Integer.valueOf(strlist[0]) * 60;
				ret += Integer.valueOf(strlist[1]);
			}
		}
		
		return (short)ret;
	}
	
	/**
	 * Splits a ';'-separated id list and keeps only positive ids, e.g. "3;0;7" gives [3, 7], and ""
	 * gives []. A non-numeric id throws and aborts the current read pass.
	 */
	private ArrayList<Integer> GetStatuses(String statuses) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		// "" splits to one empty string, skipped below. Text holding only separators, such as
		// ";;", splits to an empty array and returns early.
		String[] statuslist = statuses.split(";");
		if (statuslist.length <= 0) {
			return ret;
		}
		
		for (String status : statuslist) {
			if (status.isEmpty()) {
				continue;
			}
			int statusvalue = Integer.valueOf(status);
			if (statusvalue > 0) {
				ret.add(statusvalue);
			}
		}
		
		return ret;
	}
	
	/**
	 * Loads t_callletter rows changed since the watermark and raises the watermark to the newest
	 * LASTUPDATE read. Rows are collected first and merged only after the result set is released.
	 */
	private void ReadCallerInfo(Connection readcon) throws Exception {
    	PreparedStatement pst = null;
   		ResultSet rs = null;
    	try {
    		String sql = "SELECT UNITID, CALLLETTER, DEPARTCODE, INDUSTRY, ISSTOP, ISDELETED, LASTUPDATE " +
    					 "FROM t_callletter " +
    					 "WHERE LASTUPDATE > ? " +
    					 "ORDER BY UNITID";
    		pst = readcon.prepareStatement(sql);
    		
    		// With watermark 0 this is the epoch, so the first pass reads the whole table.
    		Date lastdate = new Date(callerinfolasttime);
    		pst.setDate(1, lastdate);

    		rs = pst.executeQuery();

    		ArrayList<CallerInfo> callerinfolist = new ArrayList<CallerInfo>();
    		while (rs.next()) {
    			CallerInfo callerinfo = new CallerInfo();
    			callerinfo.unitid = rs.getInt(1);
    			callerinfo.callLetter = rs.getString(2);
    			callerinfo.departcode = rs.getString(3);
    			callerinfo.industry = rs.getShort(4);
    			callerinfo.isstop = rs.getBoolean(5);
    			callerinfo.isdeleted = rs.getBoolean(6);
    			
    			long last = rs.getDate(7).getTime();
    			if (last > callerinfolasttime) {
    				callerinfolasttime = last;
    			}

    			callerinfolist.add(callerinfo);
    		}
    		
    		// Released before the maps are touched. The finally call covers the paths that throw
    		// before this line.
    		DBUtil.closeDB(rs, pst);
    		
    		if (callerinfolist.size() > 0) {
    			RefreshCallerInfo(callerinfolist);
    		}
    	}
    	finally {
    		DBUtil.closeDB(rs, pst);
    	}
	}
	
	/**
	 * Each row replaces the whole entry for its call letter, or removes it when deleted. Rows are
	 * applied in list order, so for a repeated call letter the last row wins.
	 */
	private void RefreshCallerInfo(ArrayList<CallerInfo> callerinfolist) {
		try {
    		for (CallerInfo callerinfo : callerinfolist) {
    			if (callerinfo.isdeleted) {
    				callerinfomap.remove(callerinfo.callLetter);
    			}
    			else {
    				callerinfomap.put(callerinfo.callLetter, callerinfo);
    			}
    		}
    	}
    	catch (Exception e) {
    	}
	}
	
	/**
	 * Same incremental pattern as ReadCallerInfo. ANALYSEFLAG becomes ismust, and the window
	 * strings go through GetMinutes.
	 */
	private void ReadStatusAlarm(Connection readcon) throws Exception {
    	PreparedStatement pst = null;
   		ResultSet rs = null;
    	try {
    		String sql = "SELECT STATUSID, STATUSNAME, LEVEL, ANALYSEFLAG, BEGINDAY, ENDDAY, ISDELETED, LASTUPDATE " +
    					 "FROM t_statusalarm " +
    					 "WHERE LASTUPDATE > ? " +
    					 "ORDER BY STATUSID";
    		pst = readcon.prepareStatement(sql);
    		
    		Date lastdate = new Date(statusalarmlasttime);
    		pst.setDate(1, lastdate);

    		rs = pst.executeQuery();

    		ArrayList<StatusAlarm> statuslist = new ArrayList<StatusAlarm>();
    		while (rs.next()) {
    			StatusAlarm status = new StatusAlarm();
    			status.statusid = rs.getInt(1);
    			status.statusname = rs.getString(2);
    			status.level = rs.getShort(3);
    			status.ismust = rs.getBoolean(4);
    			status.daybegin = GetMinutes(rs.getString(5));
    			status.dayend = GetMinutes(rs.getString(6));
    			status.isdeleted = rs.getBoolean(7);
    			
    			long last = rs.getDate(8).getTime();
    			if (last > statusalarmlasttime) {
    				statusalarmlasttime = last;
    			}

    			statuslist.add(status);
    		}
    		
    		DBUtil.closeDB(rs, pst);
    		
    		if (statuslist.size() > 0) {
    			RefreshStatusAlarm(statuslist);
    		}
    	}
    	finally {
    		DBUtil.closeDB(rs, pst);
    	}
	}
	
	/**
	 * Level 0 counts as removal as well as isdeleted, so every stored status has a non-zero level.
	 * Rules that cite a removed id then skip it during analysis.
	 */
	private void RefreshStatusAlarm(ArrayList<StatusAlarm> statuslist) {
		try {
    		for (StatusAlarm statusalarm : statuslist) {
    			if (statusalarm.isdeleted || statusalarm.level == 0) {
    				statusalarmmap.remove(statusalarm.statusid);
    			}
    			else {
    				statusalarmmap.put(statusalarm.statusid, statusalarm);
    			}
    		}
    	}
    	catch (Exception e) {
    	}
	}
	
	/**
	 * Loads per-vehicle overrides. ANALYSEFLAG becomes the filter code and STOPTIME the expiry in
	 * epoch milliseconds.
	 */
	private void ReadVehicleStatus(Connection readcon) throws Exception {
    	PreparedStatement pst = null;
   		ResultSet rs = null;
    	try {
    		String sql = "SELECT CALLLETTER, ANALYSEFLAG, STATUSID, STOPTIME, ISDELETED, LASTUPDATE " +
    					 "FROM t_analyse_vehiclestatus " +
    					 "WHERE LASTUPDATE > ? " +
    					 "ORDER BY CALLLETTER";
    		pst = readcon.prepareStatement(sql);
    		
    		Date lastdate = new Date(vehiclestatuslasttime);
    		pst.setDate(1, lastdate);

    		rs = pst.executeQuery();

    		ArrayList<VehicleStatus> vehiclestatuslist = new ArrayList<VehicleStatus>();
    		while (rs.next()) {
    			VehicleStatus status = new VehicleStatus();
    			status.callLetter = rs.getString(1);
    			status.filter = rs.getShort(2);
    			status.alarmid = rs.getInt(3);
    			status.stoptime = rs.getTimestamp(4).getTime();
    			status.isdeleted = rs.getBoolean(5);
    			
    			long last = rs.getDate(6).getTime();
    			if (last > vehiclestatuslasttime) {
    				vehiclestatuslasttime = last;
    			}

    			vehiclestatuslist.add(status);
    		}
    		
    		DBUtil.closeDB(rs, pst);
    		
    		if (vehiclestatuslist.size() > 0) {
    			RefreshVehicleStatus(vehiclestatuslist);
    		}
    	}
    	finally {
    		DBUtil.closeDB(rs, pst);
    	}
	}
	
	/**
	 * An override that is deleted or already past its stoptime removes the current entry for that
	 * call letter instead of being stored.
	 */
	private void RefreshVehicleStatus(ArrayList<VehicleStatus> vehiclestatuslist) {
		try {
    		for (VehicleStatus status : vehiclestatuslist) {
    			if (status.isdeleted || status.stoptime < System.currentTimeMillis()) {
    				vehiclestatusmap.remove(status.callLetter);
    			}
    			else {
    				vehiclestatusmap.put(status.callLetter, status);
    			}
    		}
    	}
    	catch (Exception e) {
    	}
	}

	/**
	 * Builds one VehicleAlarm per run of consecutive rows with the same call letter. The grouping
	 * relies on ORDER BY CALLLETTER. Rows with an empty call letter are skipped.
	 */
	private void ReadVehicleAlarm(Connection readcon) throws Exception {
    	PreparedStatement pst = null;
   		ResultSet rs = null;
    	try {
    		String sql = "SELECT ANALYSEID, CALLLETTER, ANALYSEFLAG, STATUSIDS, BEGINDAY, ENDDAY, ISDELETED, LASTUPDATE " +
    					 "FROM t_analyse_vehiclealarm " +
    					 "WHERE LASTUPDATE > ? " +
    					 "ORDER BY CALLLETTER, ANALYSEID";
    		pst = readcon.prepareStatement(sql);
    		
    		Date lastdate = new Date(vehiclealarmlasttime);
    		pst.setDate(1, lastdate);

    		rs = pst.executeQuery();

    		ArrayList<VehicleAlarm> alarmlist = new ArrayList<VehicleAlarm>();
    		
    		VehicleAlarm vehiclealarm = null;
			String oldcaller = "";
			String tmpcaller = "";
    		while (rs.next()) {
    			tmpcaller = rs.getString(2);
    			if (tmpcaller.isEmpty()) {
    				continue;
    			}
    			
    			AlarmFilterInfo filter = new AlarmFilterInfo();
    			filter.analyseid = rs.getLong(1);
    			filter.filter = rs.getShort(3);
    			filter.statuses = GetStatuses(rs.getString(4));
    			filter.daybegin = GetMinutes(rs.getString(5));
    			filter.dayend = GetMinutes(rs.getString(6));
    			filter.isdeleted = rs.getBoolean(7);
    			
    			// Same call letter as the previous row, so the rule joins the current group.
    			if (tmpcaller.equals(oldcaller)) {
    				if (vehiclealarm == null) {
    					vehiclealarm = new VehicleAlarm();
    				}
    				
    				vehiclealarm.filterlist.add(filter);
    			}
    			else {
    				// A new call letter closes the previous group.
    				if (vehiclealarm != null) {
    					alarmlist.add(vehiclealarm);
        			}

    				vehiclealarm = new VehicleAlarm();
    				vehiclealarm.callLetter = tmpcaller;
    				vehiclealarm.filterlist.add(filter);
    				oldcaller = tmpcaller;
    			}
    			
    			long last = rs.getDate(8).getTime();
    			if (last > vehiclealarmlasttime) {
    				vehiclealarmlasttime = last;
    			}
    		}

    		// The last group has no following row to close it.
    		if (vehiclealarm != null) {
    			alarmlist.add(vehiclealarm);
    		}
    		
    		DBUtil.closeDB(rs, pst);
    		
    		if (alarmlist.size() > 0) {
    			RefreshVehicleAlarm(alarmlist);
    		}
    	}
    	finally {
    		DBUtil.closeDB(rs, pst);
    	}
	}
	
	/**
	 * Merges the groups read this pass into vehiclealarmmap. A call letter seen for the first time
	 * keeps only rules that are live and non-empty, and is stored only if any remain.
	 */
	private void RefreshVehicleAlarm(ArrayList<VehicleAlarm> alarmlist) {
		try {
    		for (VehicleAlarm newalarm : alarmlist) {
    			VehicleAlarm oldalarm = vehiclealarmmap.get(newalarm.callLetter);
    			
    			if (oldalarm == null) {
    				// Walks backwards so removing by index does not shift entries not yet visited.
    				for (int i = newalarm.filterlist.size() - 1; i >= 0; --i) {
    					AlarmFilterInfo info = newalarm.filterlist.get(i);
    					if (info.isdeleted || info.statuses == null || info.statuses.isEmpty()) {
    						newalarm.filterlist.remove(i);
    					}
    				}
    				if (!newalarm.filterlist.isEmpty()) {
        				vehiclealarmmap.put(newalarm.callLetter, newalarm);
    				}
    				continue;
    			}
    			
    			// For a known caller each incoming filter replaces in place, or when deleted or
    			// empty removes, the filter with the same analyseid; a new analyseid is appended.
    			for (AlarmFilterInfo info : newalarm.filterlist) {
    				if (info.isdeleted || info.statuses == null || info.statuses.isEmpty()) {
    					for (int i = 0; i < oldalarm.filterlist.size(); ++i) {
        					if (oldalarm.filterlist.get(i).analyseid == info.analyseid) {
        						oldalarm.filterlist.remove(i);
        					}
    					}
    				}
    				else{
    					boolean found = false;
    					for (int i = 0; i < oldalarm.filterlist.size(); ++i) {
        					if (oldalarm.filterlist.get(i).analyseid == info.analyseid) {
        						oldalarm.filterlist.remove(i);
        						oldalarm.filterlist.add(i, info);
        						found = true;
        					}
    					}
    					if (!found) {
    						oldalarm.filterlist.add(info);
    					}
    				}
    			}
    			// As for a caller seen for the first time, one with no filter left is not kept.
    			if (oldalarm.filterlist.isEmpty()) {
    				vehiclealarmmap.remove(newalarm.callLetter);
    			}
    		}
    	}
    	catch (Exception e) {
    	}
	}
	
	/**
	 * Same grouping as ReadVehicleAlarm, but rules within a department come highest analyseid
	 * first. Since level ties keep the first rule seen, the newer rule's filter wins a tie.
	 */
	private void ReadDepartAlarm(Connection readcon) throws Exception {
    	PreparedStatement pst = null;
   		ResultSet rs = null;
    	try {
    		String sql = "SELECT ANALYSEID, DEPARTCODE, ANALYSEFLAG, STATUSIDS, BEGINDAY, ENDDAY, ISDELETED, LASTUPDATE " +
    					 "FROM t_analyse_departalarm " +
    					 "WHERE LASTUPDATE > ? " +
    					 "ORDER BY DEPARTCODE, ANALYSEID DESC";
    		pst = readcon.prepareStatement(sql);
    		
    		Date lastdate = new Date(departalarmlasttime);
    		pst.setDate(1, lastdate);

    		rs = pst.executeQuery();

    		ArrayList<DepartAlarm> alarmlist = new ArrayList<DepartAlarm>();
    		
    		DepartAlarm departalarm = null;
			String olddepartcode = "";
			String tmpdepartcode = "";
    		while (rs.next()) {
    			tmpdepartcode = rs.getString(2);
    			if (tmpdepartcode.isEmpty()) {
    				continue;
    			}
    			
    			AlarmFilterInfo filter = new AlarmFilterInfo();
    			filter.analyseid = rs.getLong(1);
    			filter.filter = rs.getShort(3);
    			filter.statuses = GetStatuses(rs.getString(4));
    			filter.daybegin = GetMinutes(rs.getString(5));
    			filter.dayend = GetMinutes(rs.getString(6));
    			filter.isdeleted = rs.getBoolean(7);
    			
    			if (tmpdepartcode.equals(olddepartcode)) {
    				if (departalarm == null) {
    					departalarm = new DepartAlarm();
    				}
    				
    				departalarm.filterlist.add(filter);
    			}
    			else {
    				if (departalarm != null) {
    					alarmlist.add(departalarm);
        			}

    				departalarm = new DepartAlarm();
    				departalarm.departcode = tmpdepartcode;
    				departalarm.filterlist.add(filter);
    				olddepartcode = tmpdepartcode;
    			}
    			
    			long last = rs.getDate(8).getTime();
    			if (last > departalarmlasttime) {
    				departalarmlasttime = last;
    			}
    		}
    		
    		if (departalarm != null) {
    			alarmlist.add(departalarm);
    		}
    		
    		DBUtil.closeDB(rs, pst);
    		
    		if (alarmlist.size() > 0) {
    			RefreshDepartAlarm(alarmlist);
    		}
    	}
    	finally {
    		DBUtil.closeDB(rs, pst);
    	}
	}
	
	/**
	 * Same merge as RefreshVehicleAlarm, except that new analyseids are placed at the front to
	 * keep the descending order.
	 */
	private void RefreshDepartAlarm(ArrayList<DepartAlarm> alarmlist) {
		try {
    		for (DepartAlarm newalarm : alarmlist) {
    			DepartAlarm oldalarm = departalarmmap.get(newalarm.departcode);
    			
    			if (oldalarm == null) {
    				for (int i = newalarm.filterlist.size() - 1; i >= 0; --i) {
    					AlarmFilterInfo info = newalarm.filterlist.get(i);
    					if (info.isdeleted || info.statuses == null || info.statuses.isEmpty()) {
    						newalarm.filterlist.remove(i);
    					}
    				}
    				if (!newalarm.filterlist.isEmpty()) {
    					departalarmmap.put(newalarm.departcode, newalarm);
    				}
    				continue;
    			}
    			
    			// Each incoming rule replaces in place, or removes when deleted or empty, the rule
    			// with the same analyseid.
    			for (AlarmFilterInfo info : newalarm.filterlist) {
    				if (info.isdeleted || info.statuses == null || info.statuses.isEmpty()) {
    					for (int i = 0; i < oldalarm.filterlist.size(); ++i) {
        					if (oldalarm.filterlist.get(i).analyseid == info.analyseid) {
        						oldalarm.filterlist.remove(i);
        					}
    					}
    				}
    				else{
    					boolean found = false;
    					for (int i = 0; i < oldalarm.filterlist.size(); ++i) {
        					if (oldalarm.filterlist.get(i).analyseid == info.analyseid) {
        						oldalarm.filterlist.remove(i);
        						oldalarm.filterlist.add(i, info);
        						found = true;
        					}
    					}
    					if (!found) {
    						// New rows have the highest ANALYSEID, which ReadDepartAlarm lists first.
    						oldalarm.filterlist.add(0, info);
    					}
    				}
    			}
    			// As for a department seen for the first time, one with no filter left is not kept.
    			if (oldalarm.filterlist.isEmpty()) {
    				departalarmmap.remove(newalarm.departcode);
    			}
    		}
    	}
    	catch (Exception e) {
    	}
	}
	
	/**
	 * Industry rules carry no flag column. Every rule is given NOALARM, since these rules only
	 * suppress. Rows with a negative industry id are skipped, and starting oldindustryid at -1
	 * makes the first valid row open a new group.
	 */
	private void ReadIndustryAlarm(Connection readcon) throws Exception {
    	PreparedStatement pst = null;
   		ResultSet rs = null;
    	try {
    		String sql = "SELECT ANALYSEID, INDUSTRYID, STATUSIDS, BEGINDAY, ENDDAY, ISDELETED, LASTUPDATE " +
    					 "FROM t_analyse_industryalarm " +
    					 "WHERE LASTUPDATE > ? " +
    					 "ORDER BY INDUSTRYID, ANALYSEID";
    		pst = readcon.prepareStatement(sql);
    		
    		Date lastdate = new Date(industryalarmlasttime);
    		pst.setDate(1, lastdate);

    		rs = pst.executeQuery();

    		ArrayList<IndustryAlarm> alarmlist = new ArrayList<IndustryAlarm>();
    		
    		IndustryAlarm industryalarm = null;
    		short oldindustryid = -1;
    		short tmpindustryid = -1;
    		while (rs.next()) {
    			// JDBC getShort returns 0 for SQL NULL, so such rows group under industry 0.
    			tmpindustryid = rs.getShort(2);
    			if (tmpindustryid < 0) {
    				continue;
    			}
    			
    			AlarmFilterInfo filter = new AlarmFilterInfo();
    			filter.analyseid = rs.getLong(1);
    			filter.filter = ALARMFILTERTYPE.NOALARM.value;
    			filter.statuses = GetStatuses(rs.getString(3));
    			filter.daybegin = GetMinutes(rs.getString(4));
    			filter.dayend = GetMinutes(rs.getString(5));
    			filter.isdeleted = rs.getBoolean(6);
    			
    			if (tmpindustryid == oldindustryid) {
    				if (industryalarm == null) {
    					industryalarm = new IndustryAlarm();
    				}
    				
    				industryalarm.filterlist.add(filter);
    			}
    			else {
    				if (industryalarm != null) {
    					alarmlist.add(industryalarm);
        			}

    				industryalarm = new IndustryAlarm();
    				industryalarm.industryid = tmpindustryid;
    				industryalarm.filterlist.add(filter);
    				oldindustryid = tmpindustryid;
    			}
    			
    			long last = rs.getDate(7).getTime();
    			if (last > industryalarmlasttime) {
    				industryalarmlasttime = last;
    			}
    		}
    		
    		if (industryalarm != null) {
    			alarmlist.add(industryalarm);
    		}
    		
    		DBUtil.closeDB(rs, pst);
    		
    		if (alarmlist.size() > 0) {
    			RefreshIndustryAlarm(alarmlist);
    		}
    	}
    	finally {
    		DBUtil.closeDB(rs, pst);
    	}
	}
	
	/**
	 * Same merge as RefreshVehicleAlarm. New analyseids are appended, matching the ascending order
	 * of ReadIndustryAlarm.
	 */
	private void RefreshIndustryAlarm(ArrayList<IndustryAlarm> alarmlist) {
		try {
    		for (IndustryAlarm newalarm : alarmlist) {
    			IndustryAlarm oldalarm = industryalarmmap.get(newalarm.industryid);
    			
    			if (oldalarm == null) {
    				for (int i = newalarm.filterlist.size() - 1; i >= 0; --i) {
    					AlarmFilterInfo info = newalarm.filterlist.get(i);
    					if (info.isdeleted || info.statuses == null || info.statuses.isEmpty()) {
    						newalarm.filterlist.remove(i);
    					}
    				}
    				if (!newalarm.filterlist.isEmpty()) {
        				industryalarmmap.put(newalarm.industryid, newalarm);
    				}
    				continue;
    			}
    			
    			// Deleted or empty rules remove their analyseid, and the others replace a match in
    			// place or are appended.
    			for (AlarmFilterInfo info : newalarm.filterlist) {
    				if (info.isdeleted || info.statuses == null || info.statuses.isEmpty()) {
    					for (int i = 0; i < oldalarm.filterlist.size(); ++i) {
        					if (oldalarm.filterlist.get(i).analyseid == info.analyseid) {
        						oldalarm.filterlist.remove(i);
        					}
    					}
    				}
    				else{
    					boolean found = false;
    					for (int i = 0; i < oldalarm.filterlist.size(); ++i) {
        					if (oldalarm.filterlist.get(i).analyseid == info.analyseid) {
        						oldalarm.filterlist.remove(i);
        						oldalarm.filterlist.add(i, info);
        						found = true;
        					}
    					}
    					if (!found) {
    						oldalarm.filterlist.add(info);
    					}
    				}
    			}
    			// As for an industry seen for the first time, one with no filter left is not kept.
    			if (oldalarm.filterlist.isEmpty()) {
    				industryalarmmap.remove(newalarm.industryid);
    			}
    		}
    	}
    	catch (Exception e) {
    	}
	}
}
