/*
 * Chooses which seat receives a new alarm and keeps, per call letter, the seats that handled it
 * within the last three days. AllotNewAlarm tries three sources in order: a busy seat already on
 * the same call letter, an idle seat from that history, then the idle seat idle longest. If none
 * is found, the alarm stays unassigned. start() loads the history from t_analysealarm before
 * launching the thread, whose run loop prunes entries older than three days every hour. The seat
 * map is shared with the caller and only read here.
 */
package cc.brarano.gboss.alarmarray;

import cc.brarano.gboss.database.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlarmAllot extends Thread
{
	private static class HandleSeat
	{
		private String seatname;
		private long handletime; // 3天前的需要清空掉
	}

	/**
	 * Keyed by seat name, since GetLastHandleSeat looks seats up by HandleSeat.seatname.
	 */
	private ConcurrentHashMap<String, SeatClientInfo> seatclientMap;
	/**
	 * Call letter to the distinct seats that handled it, in seat-name order as loaded from the
	 * database.
	 */
	private ConcurrentHashMap<String, ArrayList<HandleSeat>> handleseatMap;

	public AlarmAllot(ConcurrentHashMap<String, SeatClientInfo> seatlist)
	{
		super("HandleAlarm-HisorySeat");
		this.seatclientMap = seatlist;
		handleseatMap = new ConcurrentHashMap<String, ArrayList<HandleSeat>>();
	}

	public void AllotNewAlarm(AlarmInfo alarminfo)
	{
		SeatClientInfo seatclient;
		// The order matters: continuity with a busy seat first, then history, then load spreading;
		// each step runs only when the previous one returned null.
		seatclient = GetBusySeat(alarminfo);
		if (seatclient == null)
		{
			// 有历史记录的,分配给历史处理的人
			seatclient = GetLastHandleSeat(alarminfo);
			if (seatclient == null)
			{
				seatclient = GetLongIdleSeat(alarminfo);
			}
		}
		if (seatclient == null) // 没有空闲的座席，不分到任何座席等待
			return;
		AlarmManager.alarmmanager.AllotAlarmToSeat(seatclient, alarminfo);
	}

	private SeatClientInfo GetBusySeat(AlarmInfo alarminfo)
	{
		try
		{
			for (SeatClientInfo seatclient : seatclientMap.values())
			{
				// Keeps a call letter's alarms on the seat already busy with it; any exception
				// during iteration is swallowed and gives null.
				if (seatclient.getbusy() && alarminfo.callLetter.equals(seatclient.busycallLetter))
				{
					return seatclient;
				}
			}
		}
		catch (Exception e)
		{

		}

		return null;
	}

	private SeatClientInfo GetLastHandleSeat(AlarmInfo alarminfo)
	{
		try
		{
			ArrayList<HandleSeat> seatlist = handleseatMap.get(alarminfo.callLetter);
			if (seatlist == null)
				return null;

			for (HandleSeat handleseat : seatlist)
			{
				// A seat in the history may have left the live map, so missing or busy seats are
				// skipped; the first idle one in list order wins.
				SeatClientInfo seatclient = seatclientMap.get(handleseat.seatname);
				if (seatclient != null && seatclient.getbusy() == false) // 座席存在，并且空闲
				{
					return seatclient;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private SeatClientInfo GetLongIdleSeat(AlarmInfo alarminfo)
	{
		SeatClientInfo ret = null;
		long minidletime = System.currentTimeMillis();
		try
		{
			for (SeatClientInfo seatclient : seatclientMap.values())
			{
				if (seatclient.getbusy() == false) // 空闲座席
				{
					// The smallest idlestarttime means idle longest; idle seats started at 1000
					// and 400 give 400. The ret == null check accepts the first idle seat even if
					// its start time is later than now.
					if (ret == null || minidletime > seatclient.idlestarttime)
					{
						ret = seatclient;
						minidletime = seatclient.idlestarttime;
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		return ret;
	}

	/**
	 * 服务启动时,从数据库中初始化座席信息
	 */
	@Override
	public void start()
	{
		// 服务启动,读取三天内的座席处理记录
		ReadHistoryFromDB();

		// 开启线程
		super.start();
	}

	// 取三天以内的座席数据
	private void ReadHistoryFromDB()
	{
		// The sort groups rows by call letter, then by seat, newest first, which the loop below
		// relies on to keep one entry per seat with its latest handle time.
		String sql = "SELECT CALLLETTER, HANDLESEATNAME, HANDLETIME FROM t_analysealarm " + "WHERE HANDLETIME IS NOT NULL AND HANDLETIME >= DATE_ADD(SYSDATE(),INTERVAL -3 DAY) "
				+ "ORDER BY CALLLETTER, HANDLESEATNAME, HANDLETIME DESC";
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try
		{
			con = DBUtil.openConnection();
			pst = con.prepareStatement(sql);
			rs = pst.executeQuery();
			String callletter = null;
			HandleSeat handleseat = null;
			ArrayList<HandleSeat> listhandle = null;
			while (rs.next())
			{
				String tmp = rs.getString(1);
				if (callletter != null && callletter.equals(tmp) == true)
				{
					// 当前终端处理过的座席
					String seatname = rs.getString(2);
					// Skips repeat rows of the same seat: rows (A,s1,t3), (A,s1,t1), (A,s2,t2)
					// produce the list [s1@t3, s2@t2].
					if (seatname.equals(handleseat.seatname) == true)
						continue;

					// 另外的座席,需要记录
					handleseat = new HandleSeat();
					handleseat.seatname = rs.getString(2);
					handleseat.handletime = rs.getTimestamp(3).getTime();
					listhandle.add(handleseat);
				}
				else
				{
					// 新的终端
					callletter = tmp;
					handleseat = new HandleSeat();
					handleseat.seatname = rs.getString(2);
					handleseat.handletime = rs.getTimestamp(3).getTime();
					listhandle = new ArrayList<HandleSeat>();
					listhandle.add(handleseat);
					handleseatMap.put(callletter, listhandle);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs after the catch, so it is reached both on success and after any caught Exception.
		DBUtil.closeDB(rs, pst, con);
	}

	@Override
	public void run()
	{
		while (true)
		{
			// 线程每小时清理一次历史分配座席数据
			try
			{
				// 遍历历史座席数据,清理过期数据
				for (Map.Entry<String, ArrayList<HandleSeat>> entry : handleseatMap.entrySet())
				{
					ArrayList<HandleSeat> listseat = entry.getValue();
					// Iterating backwards keeps remove(i) from shifting unvisited entries; the
					// cutoff 3*24*3600*1000 = 259,200,000 ms fits in an int.
					for (int i = listseat.size() - 1; i >= 0; i--)
					{
						// 3天以上的数据需要从清除内存
						if (listseat.get(i).handletime < (System.currentTimeMillis() - 3 * 24 * 3600 * 1000))
						{
							listseat.remove(i);
						}
					}
					if (listseat.isEmpty())
					{
						// ConcurrentHashMap allows removal while its entry set is being iterated,
						// with no ConcurrentModificationException.
						handleseatMap.remove(entry.getKey());
					}
				}
			}
			catch (Throwable e)
			{

			}
			// 休眠1个小时
			try
			{
				// Sleeps 3,600,000 ms; interruptions and cleanup errors are swallowed, so the loop
				// never exits.
				Thread.sleep(1 * 3600 * 1000);
			}
			catch (Throwable e)
			{

			}
		}
	}
}
