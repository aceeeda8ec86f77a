/*
 * Coordinates alarm handling across a group of service nodes, where one node is the ZooKeeper
 * master and the others are slavers. The master holds the current alarms in three maps, one per
 * level, each keyed by callLetter. It merges repeated alarms for the same callLetter, stores new
 * alarms in the database, and allots them to seats, either directly or by UDP multicast when the
 * seat belongs to another node. A slaver does not keep alarm state here: it forwards new alarms,
 * acks, handling and pause events to the master by multicast. Every multicast is kept in a retry
 * list until RemoveMulticast drops it, and this thread's loop resends those entries and lets the
 * master allot unassigned alarms. init must run before any other method, because the lists, lock
 * and socket stay null until then.
 */
package cc.brarano.gboss.alarmarray;

import cc.brarano.gboss.alarmarray.AlarmAnalyse.AlarmResult;
import cc.brarano.gboss.alarmarray.UdpHandler.AlarmUDP;
import cc.brarano.gboss.alarmarray.UdpHandler.UDPAllotAlarmACKHandler;
import cc.brarano.gboss.alarmarray.UdpHandler.UDPAllotTransferAlarmACKHandler;
import cc.brarano.gboss.alarmarray.UdpHandler.UDPPauseAlarmHandler;
import cc.brarano.gboss.alarmarray.websocket.AllotAlarmACKHandler;
import cc.brarano.gboss.alarmarray.websocket.AllotTransferAlarmACKHandler;
import cc.brarano.gboss.alarmarray.websocket.HandleAlarmHandler;
import cc.brarano.gboss.alarmarray.websocket.PauseAlarmHandler;
import cc.brarano.gboss.alarmarray.websocket.TransferAlarmHandler;
import cc.brarano.gboss.alarmarray.zookeeper.ZooKeeperAlarm;
import cc.brarano.gboss.comcenter.ComCenter;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff;
import cc.brarano.gboss.comcenter.buff.AlarmArrayDataBuff.TransferAlarm_ACK;
import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff.ComCenterMessage;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsInfo;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff.GpsSimpleInfo;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.gboss.comcenter.websocket.NewAlarmHandler;
import cc.brarano.gboss.database.DBUtil;
import cc.brarano.lib.util.SystemConfig;

import com.google.protobuf.ByteString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AlarmManager extends Thread
{
	/**
	 * One queued multicast. sn and msgtype identify it for RemoveMulticast, content is the
	 * serialized frame that gets resent, sendtime is the last send attempt, and sended is whether
	 * that attempt succeeded.
	 */
	private static class MultiCastInfo
	{
		private String sn;
		private int msgtype;
		private byte[] content;
		private long sendtime = System.currentTimeMillis();
		private boolean sended;

		public MultiCastInfo(String sn, int msgtype, byte[] content)
		{
			this.sn = sn;
			this.msgtype = msgtype;
			this.content = content;
			this.sended = false;
		}
	}

	public AlarmAnalyse alarmanalyse;
	private AlarmUDP alarmudp;
	/**
	 * Multicasts awaiting removal. This list and the UDP socket are both accessed only inside
	 * synchronized(alarmudp).
	 */
	private ArrayList<MultiCastInfo> multicastlist;

	private final static short AlarmListCount = 3;
	/**
	 * List index equals alarm level minus one, so level 1 is at index 0 and level 3 at index 2.
	 * The master keeps at most one alarm per callLetter across all three maps, because CheckAlarm
	 * searches every map before a new entry is added.
	 */
	private ArrayList<ConcurrentHashMap<String, AlarmInfo>> alarmlists;
	/**
	 * Write-locked for the check-and-merge in CheckAlarm and for removal, and read-locked for
	 * lookups and for the allot scan, so these steps see a consistent view across the three maps.
	 */
	private ReentrantReadWriteLock alarmRWLock = null;
	private ConcurrentHashMap<String, SeatClientInfo> seatclientMap;
	private AlarmAllot alarmallot;

	/**
	 * maxseatcount records the highest seatcount reached since start; seatcount rises and falls as
	 * seats join and leave.
	 */
	public int maxseatcount = 0;
	public int seatcount = 0;

	public static AlarmManager alarmmanager = null;
	public AlarmManager()
	{
		super("AlarmManager");
		multicastlist = null;
		seatclientMap = null;
		alarmlists = null;
		alarmanalyse = null;
		alarmudp = null;
	}

	/**
	 * Builds the shared state in dependency order: AlarmAllot receives the same seat map this
	 * class updates. It then opens the multicast socket from the udpport and multicastip alarm
	 * properties. This thread and the allot thread start only if the socket starts. A missing or
	 * non-numeric udpport throws inside the try block and the method returns false.
	 */
	public boolean init()
	{
		try
		{
			alarmRWLock = new ReentrantReadWriteLock();
			multicastlist = new ArrayList<MultiCastInfo>();
			seatclientMap = new ConcurrentHashMap<String, SeatClientInfo>();
			alarmallot = new AlarmAllot(seatclientMap);
			alarmlists = new ArrayList<ConcurrentHashMap<String, AlarmInfo>>();
			for (int i = 0; i < AlarmListCount; i++)
				alarmlists.add(new ConcurrentHashMap<String, AlarmInfo>());

			alarmanalyse = new AlarmAnalyse();
			alarmanalyse.Init();

			int udpport = Integer.valueOf(SystemConfig.getAlarmProperties("udpport"));
			String multicastip = SystemConfig.getAlarmProperties("multicastip");
			alarmudp = new AlarmUDP(multicastip, udpport);
			boolean bstart = alarmudp.Start();
			if (bstart)
			{
				super.start();
				alarmallot.start();
				System.out.println("alarmudp start");
				return true;
			}
			else
			{
				System.out.println("alarmudp not start");
				return false;
			}
		} catch (Exception e)
		{
			System.out.println("alarmudp not start: ");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Registers a seat that connected to this node and publishes it to ZooKeeper so other nodes
	 * learn of it. A second call for the same username replaces the map entry but still increments
	 * seatcount.
	 */
	public void AppendSeat(SeatClientInfo seat)
	{
		try
		{
			seatclientMap.put(seat.username, seat);
			ZooKeeperAlarm.zookeeperalarm.AppendSeat(seat);
			seatcount++;
			if (maxseatcount < seatcount) maxseatcount = seatcount;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds a seat reported through ZooKeeper. The username check keeps a seat already known
	 * locally from being counted twice, and ZooKeeper is not written back because the seat came
	 * from there.
	 */
	public void AppendZKSeat(SeatClientInfo seat)
	{
		try
		{
			if (seatclientMap.get(seat.username) == null)
			{
				seatclientMap.put(seat.username, seat);
				seatcount++;
				if (maxseatcount < seatcount) maxseatcount = seatcount;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Drops every local seat whose username is not among the ZooKeeper children. Removing entries
	 * while iterating a ConcurrentHashMap key set is allowed. It returns true when the map size
	 * then equals the child count. For example, local {a,b,c} with children [a,b] removes c and
	 * returns true, while children [a,b,d] returns false because d is not yet added.
	 */
	public boolean AdjustZKSeat(List<String> children)
	{
		try
		{
			for (String name : seatclientMap.keySet())
			{
				if (!children.contains(name))
				{
					seatclientMap.remove(name);
					seatcount--;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (seatclientMap.size() == children.size()) return true;
		return false;
	}
	
	/**
	 * Removes the seat locally and from ZooKeeper. Unlike AdjustZKSeat, seatcount is decremented
	 * without checking that the username was present.
	 */
	public void RemoveSeat(SeatClientInfo seat)
	{
		try
		{
			seatclientMap.remove(seat.username);
			seatcount--;
			ZooKeeperAlarm.zookeeperalarm.RemoveSeat(seat);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public SeatClientInfo FindSeat(String username)
	{
		return seatclientMap.get(username);
	}

	/**
	 * Snapshot of seats filtered by two flags: noself skips the seat named seatname, so seatname
	 * must be non-null when noself is true, and isidle skips seats whose getbusy() is true.
	 */
	public ArrayList<SeatClientInfo> AskSeatList(String seatname, String callLetter, boolean isidle, boolean noself)
	{
		ArrayList<SeatClientInfo> ret = new ArrayList<SeatClientInfo>();
		for (SeatClientInfo seat : seatclientMap.values())
		{
			if (noself && seatname.equals(seat.username)) continue;
			if (isidle && seat.getbusy()) continue;
			ret.add(seat);
		}
		return ret;
	}

	/**
	 * Returns a new list holding every alarm from all three maps in level order. The lists are not
	 * locked, so alarms added or removed meanwhile may or may not appear.
	 */
	public ArrayList<AlarmInfo> AskAlarmList(String seatname, boolean onlyseat)
	{
		ArrayList<AlarmInfo> ret = new ArrayList<AlarmInfo>();

		// 始终返回全部报警
		onlyseat = false;
		if (onlyseat)
		{
			return ret;
		}
		else
		{
			for (ConcurrentHashMap<String, AlarmInfo> alarmmap : alarmlists)
			{
				for (AlarmInfo alarminfo : alarmmap.values())
				{
					ret.add(alarminfo);
				}
			}
		}

		return ret;
	}

	/**
	 * Total number of alarms across all levels; the seat argument does not narrow the count.
	 */
	private int AskAlarmCount(SeatClientInfo seat)
	{
		int ret = 0;
		for (ConcurrentHashMap<String, AlarmInfo> alarmmap : alarmlists)
		{
			ret += alarmmap.size();
		}
		return ret;
	}

	//(Master)查找报警信息
	//bzk: =true且非Master时,从数据库读取报警数据
	//bzk: =false或Master时,从当前报警列表查找
	//return 返回查询到的报警信息
	public AlarmInfo FindAlarmInfo(String callLetter, String sn, boolean bzk)
	{
		// A slaver holds no alarm maps, so with bzk set it loads the alarm from t_analysealarm by
		// sn. Otherwise the maps are searched by callLetter from level 1 upward and the first hit
		// is returned, with sn used only in the assertion.
		AlarmInfo ret = null;
		if (!ZooKeeperAlarm.zookeeperalarm.isMaster && bzk)
		{
			ret = ReadNewAlarmFromDB(sn); 
			if(ret != null)assert ret.alarmsn.equals(sn);
		}
		else
		{
			alarmRWLock.readLock().lock();
			try
			{
				for (int i = 0; i < AlarmListCount; i++)
				{
					ret = alarmlists.get(i).get(callLetter);
					if (ret != null)
					{
						assert ret.alarmsn.equals(sn);
						break;
					}
				}
			} finally
			{
				alarmRWLock.readLock().unlock();
			}
		}
		return ret;
	}

	/**
	 * Removes the alarm for strcaller from the first level map that holds it. The unlock sits
	 * after the catch so the write lock is released even when the removal throws.
	 */
	public void RemoveAlarm(String strcaller, String alarmsn)
	{
		alarmRWLock.writeLock().lock();
		try
		{
			for (int i = 0; i < AlarmListCount; i++)
			{
				AlarmInfo alarminfo = alarmlists.get(i).remove(strcaller);
				if (alarminfo != null)
				{
					assert alarmsn.equals(alarminfo.alarmsn);
					break;
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}

		alarmRWLock.writeLock().unlock();
	}
	
	//(单机) 等级,警情分析后
	public boolean AppendAlarm(AlarmResult alarmresult, GpsInfo gpsinfo)
	{
		short level = (short) (alarmresult.alarm.level - 1);
		if (level >= 0 && level < AlarmListCount)
		{
			AlarmInfo alarminfo = new AlarmInfo(alarmresult.alarm.statusid, level, gpsinfo);
			return AppendAlarm(alarminfo);
		}
		return false;
	}
	
	//(Master) 来自从机 等级
	public boolean AppendAlarm(NewAlarmHandler udpalarm)
	{
		short level = (short) (udpalarm.level - 1);
		if (level >= 0 && level < AlarmListCount)
		{
			AlarmInfo alarminfo = new AlarmInfo(udpalarm.callLetter, udpalarm.alarmsn, udpalarm.alarmtime, udpalarm.alarmid, (short) udpalarm.level, udpalarm.gpsinfo);
			return AppendAlarm(alarminfo);
		}
		return false;
	}
	/**
	 * A slaver only multicasts the alarm to the master (type 4002) and reports success. The master
	 * runs CheckAlarm and then acts on its result: it stores the list of appended ids if one grew,
	 * re-sends to the already-assigned seat when the result is ret_alloted, or adds a new map
	 * entry and inserts it into the database when the result is ret_appendlist. Result code 0
	 * leaves the maps unchanged.
	 */
	private boolean AppendAlarm(AlarmInfo alarminfo)
	{
		try
		{
			if (!ZooKeeperAlarm.zookeeperalarm.isMaster)
			{
				MultiCastNewAlarm(alarminfo);
				return true;
			}
			
			CheckResult retcheck = CheckAlarm(alarminfo);
			
			if (retcheck.appendstatus)
			{
				AppendAlarmStatusIDToDB(retcheck.oldalarm);
			}
			if (retcheck.retcode == CheckResult.ret_alloted)
			{
				AllotAlarmToSeat(retcheck.oldalarm.getseat(), alarminfo);
			}
			else if (retcheck.retcode == CheckResult.ret_appendlist)
			{
				// The map index is level minus one, so a level outside 1 to 3 here would select
				// the wrong map or throw on get.
				assert alarminfo.level >= 1 && alarminfo.level <= AlarmListCount;
				alarmlists.get(alarminfo.level - 1).put(alarminfo.callLetter, alarminfo);
				SaveNewAlarmToDB(alarminfo, null);
			}
			return true;
		} catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * retcode 0 means no further list or seat action. oldalarm is the existing alarm for the same
	 * callLetter, if any. appendstatus means oldalarm.appendidlist gained an id that must be
	 * written to the database.
	 */
	private static class CheckResult
	{
		public final static int ret_appendlist = 1;
		public final static int ret_alloted = -1;

		private int retcode = 0;
		private AlarmInfo oldalarm = null;
		private boolean appendstatus = false;
	}
	// (查询当前报警列表) 分析报警是否需要分发
	private CheckResult CheckAlarm(AlarmInfo alarminfo)
	{
		CheckResult ret = new CheckResult();
		alarmRWLock.writeLock().lock();
		try
		{
			//查：在当前报警列表中，是否存在相同callLetter的报警
			for (int i = 0; i < AlarmListCount; i++)
			{
				ret.oldalarm = alarmlists.get(i).get(alarminfo.callLetter);
				if (ret.oldalarm != null) break;
			}
			if (ret.oldalarm == null)
			{
				ret.retcode = CheckResult.ret_appendlist;
				return ret;
			}

			if (ret.oldalarm.alarmid == alarminfo.alarmid)
			{
				// A repeat of the alarm that created the entry changes nothing.
				return ret;
			}

			//查：当前警情是否已追加过警情
			for (int id : ret.oldalarm.appendidlist)
			{
				if (id == alarminfo.alarmid)
				{
					return ret;
				}
			}

			//增加追加警情
			ret.oldalarm.appendidlist.add(alarminfo.alarmid);
			ret.appendstatus = true;

			SeatClientInfo seat = ret.oldalarm.getseat();
			if (seat != null)
			{
				// Status 2 means the seat acknowledged the alarm and 3 means it paused it. Only
				// these states cause the appended alarm to be pushed to that seat; earlier states
				// leave it to normal allotment.
				if (seat.getstatus() >= 2)
				{
					ret.retcode = CheckResult.ret_alloted;
					return ret;
				}
			}

			return ret;
		} finally
		{
			alarmRWLock.writeLock().unlock();
		}
	}

	//(Master)分配警情到坐席 status=1,已分配
	public void AllotAlarmToSeat(SeatClientInfo seat, AlarmInfo alarminfo)
	{
		// A seat is local when its comcentername matches this node's systemname. Otherwise the
		// master multicasts the allotment so the seat's own node can deliver it.
		if (seat.comcentername.equals(ComCenter.systemname))
		{
			SendAlarmToSeat(seat, alarminfo); // 同一service直接发送警情
		}
		else
		{
			MultiCastAllotAlarm(seat, alarminfo);
		}
		// Statuses 2 and 3 are kept, so re-sending an appended alarm to an acknowledged or paused
		// seat does not move it back to allotted.
		if (alarminfo.getstatus() <= 1)
		{
			alarminfo.setseat(seat);
			alarminfo.setstatus((short) 1);
		}
	}
	
	//(Master) 直接发送给 seat 
	public void SendAlarmToSeat(SeatClientInfo seat, AlarmInfo alarminfo)
	{
		//若本地坐席时直接发送警情
		//(Master) 转发给 seat
		AlarmArrayDataBuff.AllotAlarm.Builder allot = AlarmArrayDataBuff.AllotAlarm.newBuilder();
		allot.setUsername(seat.username);
		allot.setCallLetter(alarminfo.callLetter);
		allot.setAlarmsn(alarminfo.alarmsn);
		allot.setAlarmTime(alarminfo.alarmtime);
		allot.setAlarmid(alarminfo.alarmid);
		allot.setAlarmname(alarminfo.alarmname);
		allot.setGpsinfo(alarminfo.gpsinfo);
		allot.setAlarmcount(AskAlarmCount(seat));
		allot.setAppend(seat.getbusy());

		ComCenterMessage.ComCenterBaseMessage.Builder basemsgbuilder = ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsgbuilder.setId(3002);
		basemsgbuilder.setContent(allot.build().toByteString());	
		
		seat.AppendSendMessage(basemsgbuilder.build());
	}

	//(Master)组播给 seat
	private void MultiCastAllotAlarm(SeatClientInfo seat, AlarmInfo alarminfo)
	{
		//若不是本地坐席时组播警情
		AlarmArrayDataBuff.UDPAllotAlarm.Builder allot = AlarmArrayDataBuff.UDPAllotAlarm.newBuilder();
		allot.setSlaver(seat.comcentername);
		allot.setUsername(seat.username);
		allot.setCallLetter(alarminfo.callLetter);
		allot.setAlarmsn(alarminfo.alarmsn);
		allot.setAlarmTime(alarminfo.alarmtime);
		allot.setAlarmid(alarminfo.alarmid);
		allot.setAlarmname(alarminfo.alarmname);
		allot.setGpsinfo(alarminfo.gpsinfo);
		allot.setAlarmcount(AskAlarmCount(seat));
		allot.setAppend(seat.getbusy());
		MultiCast(alarminfo.alarmsn, 4003, allot.build().toByteString());
	}

	//Master 分配警情给 seat 警情ACK
	//Slaver 分配警情给 seat 警情ACK
	public void AllotAlarmACK(AllotAlarmACKHandler allotalarmack)
	{
		if (ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			AllotAlarmACK(allotalarmack.callLetter, allotalarmack.alarmsn, allotalarmack.username, allotalarmack.getAckcode());
		}
		else
		{
			//通知master
			MultiCastAllotAlarmACK(allotalarmack);
		}
	}

	public void AllotAlarmACK(UDPAllotAlarmACKHandler allotseatalarmack)
	{
		AllotAlarmACK(allotseatalarmack.callLetter, allotseatalarmack.alarmsn, allotseatalarmack.username, allotseatalarmack.getAckcode());
	}

	/**
	 * Ack code 0 sets status 2, points the alarm at the acknowledging seat if it differs, and
	 * records that seat in the database. Any other code clears the seat and resets status to 0,
	 * which makes the run loop offer the alarm for allotment again.
	 */
	private void AllotAlarmACK(String callLetter, String alarmsn, String seatname, int allotret)
	{
		AlarmInfo alarminfo = FindAlarmInfo(callLetter, alarmsn, false); //(Master)
		if (alarminfo == null)
		{
			System.out.println("AllotAlarmACK Error: callletter=" + callLetter + ", alarmsn=" + alarmsn);
			return;
		}
		if (allotret == 0) // status=2, 已设置坐席
		{
			SeatClientInfo seat = alarminfo.getseat();
			if (seat == null || !seat.username.equals(seatname)) alarminfo.setseat(FindSeat(seatname));
			alarminfo.setstatus((short) 2);
			UpdateAlarmSeatToDB(alarminfo);
		} else // 报警重新分配
		{
			alarminfo.setseat(null);
			alarminfo.setstatus((short) 0);
		}
	}

	public void MultiCastAllotAlarmACK(AllotAlarmACKHandler allotalarmack)
	{
		AlarmArrayDataBuff.UDPAllotAlarm_ACK.Builder allotack = AlarmArrayDataBuff.UDPAllotAlarm_ACK.newBuilder();
		allotack.setRetcode(allotalarmack.getAckcode());
		allotack.setRetmsg(allotalarmack.getAckMsg());
		allotack.setSlaver(ComCenter.systemname);
		allotack.setUsername(allotalarmack.username);
		allotack.setCallLetter(allotalarmack.callLetter);
		allotack.setAlarmsn(allotalarmack.alarmsn);
		MultiCast(allotalarmack.alarmsn, 12003, allotack.build().toByteString());
	}
	
	//(Master)处理 seat 警情
	public void HandleAlarm(HandleAlarmHandler handlealarm)
	{
		if (ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			RemoveAlarm(handlealarm.callLetter, handlealarm.alarmsn);
		}
		else
		{
			MultiCastHandleAlarm(handlealarm);
		}
	}

	public void MultiCastHandleAlarm(HandleAlarmHandler seathandle)
	{
		AlarmArrayDataBuff.HandleAlarm.Builder handle = AlarmArrayDataBuff.HandleAlarm.newBuilder();
		handle.setHandlecode(seathandle.handlecode);
		handle.setHandlemsg(seathandle.handlemsg);
		handle.setUsername(seathandle.username);
		handle.setCallLetter(seathandle.callLetter);
		handle.setAlarmsn(seathandle.alarmsn);
		MultiCast(seathandle.alarmsn, 3004, handle.build().toByteString());
	}

	//(Master)暂停 seat 警情
	public void PauseAlarm(PauseAlarmHandler pausealarm)
	{
		if (ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			PauseAlarm(pausealarm.callLetter, pausealarm.alarmsn,pausealarm.username);
		}
		else
		{
			if (!(pausealarm instanceof UDPPauseAlarmHandler))
				MultiCastPauseAlarm(pausealarm);
		}
	}

	// status=3,暂停
	// (Master) 直接接受 seat 的警情暂停
	// (Master) 通过组播接受 seat的警情暂停
	private void PauseAlarm(String callLetter, String alarmsn,String seatname)
	{
		AlarmInfo alarminfo = FindAlarmInfo(callLetter, alarmsn, false); //(Master)
		if (alarminfo == null)
		{
			System.out.println("PauseAlarm Error: callletter=" + callLetter + ", alarmsn=" + alarmsn);
			return;
		}
		SeatClientInfo seat = alarminfo.getseat();
		if (seat==null||!seat.username.equals(seatname)) alarminfo.setseat(FindSeat(seatname));
		alarminfo.setstatus((short) 3); // status=3
		alarminfo.getseat().setstatus((short) 0);
	}

	//(Slaver) 组播警情暂停给 Master
	public void MultiCastPauseAlarm(PauseAlarmHandler seathandle)
	{
		AlarmArrayDataBuff.PauseAlarm.Builder handle = AlarmArrayDataBuff.PauseAlarm.newBuilder();
		handle.setUsername(seathandle.username);
		handle.setCallLetter(seathandle.callLetter);
		handle.setAlarmsn(seathandle.alarmsn);
		handle.setPausemsg(seathandle.pausemsg);
		MultiCast(seathandle.alarmsn, 3003, handle.build().toByteString());
	}
	
	//警情转移
	//(Master)转移警情
	public int TransferAlarm(TransferAlarmHandler transferalarm)
	{
		int ret = 0;
		SeatClientInfo dstseat = FindSeat(transferalarm.dstusername);
		if (dstseat != null && dstseat.comcentername.equals(ComCenter.systemname))
			return SendTransferAlarmToDstSeat(dstseat, transferalarm);
		else
			MultiCastTransferAlarm(transferalarm);
		return ret;
	}

	// 直接分配警情
	private int SendTransferAlarmToDstSeat(SeatClientInfo dstseat, TransferAlarmHandler transferalarm)
	{
		AlarmInfo alarminfo = FindAlarmInfo(transferalarm.callLetter, transferalarm.alarmsn, true); //(Master)
		if (alarminfo == null) return ResultCode.AlarmNoExist_Error;

		AlarmArrayDataBuff.AllotTransferAlarm.Builder allottransferalarm = AlarmArrayDataBuff.AllotTransferAlarm.newBuilder();
		allottransferalarm.setUsername(transferalarm.dstusername);
		allottransferalarm.setCallLetter(alarminfo.callLetter);
		allottransferalarm.setAlarmsn(alarminfo.alarmsn);
		allottransferalarm.setAlarmid(alarminfo.alarmid);
		allottransferalarm.setAlarmTime(alarminfo.alarmtime);
		allottransferalarm.setAlarmname(alarminfo.alarmname);
		allottransferalarm.setGpsinfo(alarminfo.gpsinfo);
		allottransferalarm.setSrcusername(transferalarm.srcusername);
		allottransferalarm.setTransfermsg(transferalarm.transfermsg);

		ComCenterMessage.ComCenterBaseMessage.Builder basemsgbuilder = ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsgbuilder.setId(3007);
		basemsgbuilder.setContent(allottransferalarm.build().toByteString());	
		dstseat.AppendSendMessage(basemsgbuilder.build());
			
		return 0;
	}
	
	// (Master) 组播目的seat
	private void MultiCastTransferAlarm(TransferAlarmHandler transferhandler)
	{
		AlarmArrayDataBuff.UDPTransferAlarm.Builder handle = AlarmArrayDataBuff.UDPTransferAlarm.newBuilder();
		handle.setSrcusername(transferhandler.srcusername);
		handle.setDstusername(transferhandler.dstusername);
		handle.setCallLetter(transferhandler.callLetter);
		handle.setAlarmsn(transferhandler.alarmsn);
		handle.setTransfermsg(transferhandler.transfermsg);
		handle.setComcentername(ComCenter.systemname);
		MultiCast(transferhandler.alarmsn, 4006, handle.build().toByteString());
	}

	//(Master/Slaver) 分配警情给 seat
	public void AllotTransferAlarmACK(AllotTransferAlarmACKHandler allottransferalarmack)
	{
		SeatClientInfo srcseat = FindSeat(allottransferalarmack.srcusername);
		if (srcseat != null && srcseat.comcentername.equals(ComCenter.systemname))
		{
			//返回 for srcseat
			ResponseAllotTranserAlarmSrcSeat(srcseat, allottransferalarmack);
		}
		else
		{
			MultiCastAllotTransferAlarmACK(allottransferalarmack);
		}
		if (ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			//更新 for dstseat
			AlarmInfo alarminfo = FindAlarmInfo(allottransferalarmack.callLetter, allottransferalarmack.alarmsn, false);
			if (alarminfo != null)
			{
				alarminfo.setseat((SeatClientInfo) allottransferalarmack.clientinfo);
			}
		}
	}

	/**
	 * Handles an ack that arrived by multicast. The master records the acking username's seat on
	 * the alarm. It returns true only when the source seat is local and was answered here, so the
	 * caller can tell whether this node consumed the ack.
	 */
	public boolean AllotTransferAlarmACK(UDPAllotTransferAlarmACKHandler udpallottransferalarmack)
	{
		SeatClientInfo srcseat = FindSeat(udpallottransferalarmack.srcusername);
		// As for an ack from a local seat, the master records the destination seat on the alarm,
		// wherever the source seat is.
		if (ZooKeeperAlarm.zookeeperalarm.isMaster)
		{
			AlarmInfo alarminfo = FindAlarmInfo(udpallottransferalarmack.callLetter, udpallottransferalarmack.alarmsn, false);
			if (alarminfo != null) alarminfo.setseat(FindSeat(udpallottransferalarmack.username));
		}
		if (srcseat != null && srcseat.comcentername.equals(ComCenter.systemname))
		{
			// 返回 for srcseat
			ResponseAllotTranserAlarmSrcSeat(srcseat, udpallottransferalarmack);
			return true;
		}
		else
		{
			return false;
		}
	}

	//(Master) 通知转移源坐席 警情转移ack
	public void ResponseAllotTranserAlarmSrcSeat(SeatClientInfo srcseat, AllotTransferAlarmACKHandler allottransferalarmack)
	{
		TransferAlarm_ACK.Builder transferalarmack = AlarmArrayDataBuff.TransferAlarm_ACK.newBuilder();
		transferalarmack.setRetcode(allottransferalarmack.getAckcode());
		transferalarmack.setRetmsg(allottransferalarmack.getAckMsg());
		transferalarmack.setSrcusername(allottransferalarmack.srcusername);
		transferalarmack.setDstusername(allottransferalarmack.username);
		transferalarmack.setCallLetter(allottransferalarmack.callLetter);
		transferalarmack.setAlarmsn(allottransferalarmack.alarmsn);
		
		ComCenterMessage.ComCenterBaseMessage.Builder basemsgbuilder = ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsgbuilder.setId(10006);
		basemsgbuilder.setContent(transferalarmack.build().toByteString());

		srcseat.AppendSendMessage(basemsgbuilder.build());
	}

	//(Master) 组播给源坐席转移结果
	private void MultiCastAllotTransferAlarmACK(AllotTransferAlarmACKHandler ackhandler)
	{
		AlarmArrayDataBuff.AllotTransferAlarm_ACK.Builder handle = AlarmArrayDataBuff.AllotTransferAlarm_ACK.newBuilder();
		handle.setSrcusername(ackhandler.srcusername);
		handle.setUsername(ackhandler.username);
		handle.setCallLetter(ackhandler.callLetter);
		handle.setAlarmsn(ackhandler.alarmsn);
		handle.setRetcode(ackhandler.getAckcode());
		handle.setRetmsg(ackhandler.getAckMsg());
		MultiCast(ackhandler.alarmsn, 10007, handle.build().toByteString());
	}
	

	/**
	 * Removes only the first entry matching both sn and msgtype, which ends its resending.
	 * Objects.equals lets a null sn match a null sn without throwing.
	 */
	public void RemoveMulticast(String sn, int msgtype)
	{
		int i;
		synchronized (alarmudp)
		{
			for (i = 0; i < multicastlist.size(); i++)
			{
				MultiCastInfo info = multicastlist.get(i);
				if (Objects.equals(info.sn, sn) && info.msgtype == msgtype)
				{
					multicastlist.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Wraps the payload as one base message inside a ComCenterMessage, sends it once, and queues
	 * it for ReMultiCast whether or not the send succeeded. The entry stays queued until
	 * RemoveMulticast is called with the same sn and message type.
	 */
	private void MultiCast(String sn, int msgtype, ByteString bytestring)
	{
		ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsg.setId(msgtype);
		basemsg.setContent(bytestring);
		
		ComCenterMessage.Builder msg = ComCenterMessage.newBuilder();
		msg.addMessages(basemsg.build());

		MultiCastInfo info = new MultiCastInfo(sn, msgtype, msg.build().toByteArray());
		synchronized (alarmudp)
		{
			info.sended = alarmudp.MultiCast(info.content);
			multicastlist.add(info);
		}
	}

	/**
	 * A failed send is retried once more than one second has passed, and a successful one is
	 * repeated every ten seconds until removed. For example, an entry sent successfully at time t
	 * is sent again on the first pass after t+10000 ms, and sendtime is reset to that pass's time.
	 * An exception on one entry is logged without skipping the rest.
	 */
	private void ReMultiCast()
	{
		synchronized (alarmudp)
		{
			for (MultiCastInfo info : multicastlist)
			{
				try
				{
					long delta = System.currentTimeMillis() - info.sendtime;
					if (!info.sended && delta > 1000 || info.sended && delta > 10 * 1000)
					{
						info.sendtime = System.currentTimeMillis();
						info.sended = alarmudp.MultiCast(info.content);
					}
				} catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a prebuilt frame once under the socket lock; nothing is queued for resending.
	 */
	public void MultiCast(byte[] sendbuf)
	{
		synchronized (alarmudp)
		{
			alarmudp.MultiCast(sendbuf);
		}
	}
	//(Master) ->(Slaver) 组播互相通知新警情
	public void MultiCastNewAlarm(AlarmInfo info)
	{
		//通知其他service
		AlarmArrayDataBuff.NewAlarm.Builder alarminfo = AlarmArrayDataBuff.NewAlarm.newBuilder();
		alarminfo.setSlaver(ComCenter.systemname);
		alarminfo.setAlarmid(info.alarmid);
		alarminfo.setLevel(info.level);
		alarminfo.setAlarmsn(info.alarmsn);
		alarminfo.setAlarmTime(info.alarmtime);
		alarminfo.setCallLetter(info.callLetter);
		alarminfo.setGpsinfo(info.gpsinfo);
		MultiCast(info.alarmsn, 4002, alarminfo.build().toByteString());
	}

	public void InitAlarmsFromDB()
	{
	}
	
	/**
	 * Returns the first row matching alarmsn, rebuilding GPS data from the protobuf bytes in
	 * GPSINFO. It returns null when there is no row or any step throws, for example a null
	 * ALARMTIME. Resources are closed in both cases.
	 */
	private AlarmInfo ReadNewAlarmFromDB(String alarmsn)
	{
		AlarmInfo alarminfo = null;
		String sql = "SELECT CALLLETTER, ALARMSN, ALARMTIME, ALARMID, ALARMLEVEL, GPSINFO FROM t_analysealarm WHERE ALARMSN=?";

		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try
		{
			con = DBUtil.openConnection();
			pst = con.prepareStatement(sql);
			pst.setString(1, alarmsn);
			rs = pst.executeQuery();
			if (rs.next())
				alarminfo = new AlarmInfo(rs.getString(1), rs.getString(2), rs.getTimestamp(3).getTime(), rs.getInt(4), rs.getShort(5), GpsSimpleInfo.parseFrom(rs.getBytes(6)));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		DBUtil.closeDB(rs, pst, con);
		return alarminfo;
	}

	//(Master)保存新警情
	private void SaveNewAlarmToDB(AlarmInfo alarminfo, Connection con)
	{
		// savedb is set once the row is inserted. AppendAlarmStatusIDToDB skips alarms whose
		// savedb is still false.
		if (alarminfo.savedb == true) return;
		Connection tmpcon = con;

		PreparedStatement pst = null;
		try
		{
			if (tmpcon == null) tmpcon = DBUtil.getConnection();
			pst = tmpcon.prepareStatement("INSERT INTO t_analysealarm (ALARMSN, CALLLETTER, ALARMID, ALARMNAME, ALARMLEVEL, ALARMTIME, GPSINFO) VALUES (?, ?, ?, ?, ?, ?, ?)");
			pst.setString(1, alarminfo.alarmsn);
			pst.setString(2, alarminfo.callLetter);
			pst.setInt(3, alarminfo.alarmid);
			pst.setString(4, alarminfo.alarmname);
			pst.setShort(5, alarminfo.level);
			pst.setTimestamp(6, new Timestamp(alarminfo.alarmtime));
			pst.setBytes(7, alarminfo.gpsinfo.toByteArray());
			pst.executeUpdate();
			alarminfo.savedb = true; // 防止重复保存
			if (con == null)
				DBUtil.closeDB(pst, tmpcon);
			else
				DBUtil.closeDB(pst, null);
		} catch (Exception e)
		{
			e.printStackTrace();
			DBUtil.closeDB(pst, con == null ? tmpcon : null);
		}
	}

	/**
	 * Stores appended alarm ids as one comma-separated string, so appendidlist [7, 9] is written
	 * as "7,9". The whole column is rewritten on each call rather than extended.
	 */
	private void AppendAlarmStatusIDToDB(AlarmInfo oldalarm)
	{
		if (!oldalarm.savedb) return;

		String sql = "UPDATE t_analysealarm SET APPENDALARM=? WHERE ALARMSN=?";

		Connection con = null;
		PreparedStatement pst = null;
		try
		{
			con = DBUtil.openConnection();
			pst = con.prepareStatement(sql);
			StringBuilder stralarms = new StringBuilder(64);
			for (Integer alarmid : oldalarm.appendidlist)
			{
				if (stralarms.length() > 0)
					stralarms.append(',');
				stralarms.append(alarmid);
			}
			pst.setString(1, stralarms.toString());
			pst.setString(2, oldalarm.alarmsn);

			pst.executeUpdate();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		DBUtil.closeDB(pst, con);
	}

	public void UpdateAlarmStatusToDB(AlarmInfo alarminfo)
	{
	}

	// 记录处理警情的坐席, AlarmAllot 启动时按此找处理过该终端的坐席
	public void UpdateAlarmSeatToDB(AlarmInfo alarminfo)
	{
		SeatClientInfo seat = alarminfo.getseat();
		if (!alarminfo.savedb || seat == null) return;

		Connection con = null;
		PreparedStatement pst = null;
		try
		{
			con = DBUtil.openConnection();
			pst = con.prepareStatement("UPDATE t_analysealarm SET HANDLESEATNAME=?, HANDLETIME=SYSDATE() WHERE ALARMSN=?");
			pst.setString(1, seat.username);
			pst.setString(2, alarminfo.alarmsn);
			pst.executeUpdate();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		DBUtil.closeDB(pst, con);
	}

	//自动分配报警
	private void AllotNewAlarm()
	{
		alarmRWLock.readLock().lock();
		try
		{
			for (int i = 0; i < AlarmListCount; i++)
			{
				ConcurrentHashMap<String, AlarmInfo> m = alarmlists.get(i);
				for (AlarmInfo alarminfo : m.values())
				{
					if (alarminfo.getstatus() == 0)
					{
						alarmallot.AllotNewAlarm(alarminfo);
					}
				}
			}
		} finally
		{
			alarmRWLock.readLock().unlock();
		}
	}


	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				ReMultiCast();
			} catch (Throwable e)
			{
				System.out.println("ReMultiCast:");
				e.printStackTrace();
			}
			if (ZooKeeperAlarm.zookeeperalarm.isMaster)
			{
				try
				{
					AllotNewAlarm();
				} catch (Throwable e)
				{
					System.out.println("AllotAlarm:");
					e.printStackTrace();
				}
			}
			try
			{
				Thread.sleep(100);
			} catch (Throwable e)
			{
			}
		}
	}
}
