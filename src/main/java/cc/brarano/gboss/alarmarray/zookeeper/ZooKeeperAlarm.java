package cc.brarano.gboss.alarmarray.zookeeper;

import cc.brarano.gboss.alarmarray.AlarmManager;
import cc.brarano.gboss.alarmarray.SeatClientInfo;
import cc.brarano.gboss.comcenter.ComCenter;
import cc.brarano.lib.util.SystemConfig;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each center holds an ephemeral sequential node under /alarmarray/centers; the lowest sequence is
 * the master, and a call letter is analysed by the center at its hash's index in that order. Each
 * seat logged in on a center is an ephemeral node /alarmarray/seats/username holding the center
 * name and the seat id, which every center mirrors into AlarmManager's seat map.
 */
public class ZooKeeperAlarm implements Watcher
{
	private static final String ROOTPATH = "/alarmarray";
	private static final String CENTERPATH = ROOTPATH + "/centers";
	private static final String SEATPATH = ROOTPATH + "/seats";

	public static ZooKeeperAlarm zookeeperalarm = null;

	public volatile boolean isMaster = false;

	private ZooKeeper zk = null;
	private CountDownLatch connected = new CountDownLatch(1);
	private String centernode = null;
	private volatile List<String> centers = new ArrayList<String>();

	/**
	 * Connects, registers this center and reads the centers and the seats. Must run after
	 * AlarmManager.init, whose seat map receives the other centers' seats.
	 */
	public boolean init()
	{
		try
		{
			zk = new ZooKeeper(SystemConfig.getAlarmProperties("zookeeper"), 30000, this);
			if (!connected.await(30, TimeUnit.SECONDS))
			{
				System.out.println("zookeeper not connected");
				return false;
			}
			CreatePath(ROOTPATH);
			CreatePath(CENTERPATH);
			CreatePath(SEATPATH);
			String path = zk.create(CENTERPATH + "/" + ComCenter.systemname + "-", ComCenter.systemname.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
			centernode = path.substring(CENTERPATH.length() + 1);
			ReadCenters();
			ReadSeats();
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private void CreatePath(String path) throws Exception
	{
		try
		{
			zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e)
		{
		}
	}

	@Override
	public void process(WatchedEvent event)
	{
		if (event.getState() == Event.KeeperState.SyncConnected) connected.countDown();
		if (event.getType() != Event.EventType.NodeChildrenChanged) return;
		try
		{
			if (CENTERPATH.equals(event.getPath())) ReadCenters();
			else if (SEATPATH.equals(event.getPath())) ReadSeats();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 按序号排序, 序号最小的中心为Master
	private void ReadCenters() throws Exception
	{
		List<String> children = zk.getChildren(CENTERPATH, true);
		Collections.sort(children, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return a.substring(a.lastIndexOf('-') + 1).compareTo(b.substring(b.lastIndexOf('-') + 1));
			}
		});
		centers = children;
		boolean master = !children.isEmpty() && children.get(0).equals(centernode);
		if (master != isMaster) System.out.println("zookeeper: " + ComCenter.systemname + (master ? " is master" : " is not master"));
		isMaster = master;
	}

	// 其他中心的座席加入座席列表, 已不存在的座席从列表删除
	private synchronized void ReadSeats() throws Exception
	{
		List<String> children = zk.getChildren(SEATPATH, true);
		for (String username : children)
		{
			String[] data;
			try
			{
				data = new String(zk.getData(SEATPATH + "/" + username, false, null), StandardCharsets.UTF_8).split("\n", 2);
			} catch (KeeperException.NoNodeException e)
			{
				continue;
			}
			if (data[0].equals(ComCenter.systemname)) continue;
			SeatClientInfo seat = new SeatClientInfo();
			seat.SetClosed(true); // 不在本中心, 不能直接发送
			seat.username = username;
			seat.comcentername = data[0];
			seat.seatid = data.length > 1 ? data[1] : "";
			AlarmManager.alarmmanager.AppendZKSeat(seat);
		}
		AlarmManager.alarmmanager.AdjustZKSeat(children);
	}

	// 呼号的hash按中心个数取余, 等于本中心序号时由本中心分析
	public boolean CallLetterBelong(String callletter)
	{
		List<String> list = centers;
		int index = list.indexOf(centernode);
		if (index < 0) return false;
		return Math.floorMod(callletter.hashCode(), list.size()) == index;
	}

	public synchronized void AppendSeat(SeatClientInfo seat) throws Exception
	{
		byte[] data = (ComCenter.systemname + "\n" + seat.seatid).getBytes(StandardCharsets.UTF_8);
		try
		{
			zk.create(SEATPATH + "/" + seat.username, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			// a ReadSeats of another seat's event may have read the children before this node and dropped the seat
			AlarmManager.alarmmanager.AppendZKSeat(seat);
		} catch (KeeperException.NodeExistsException e)
		{
			System.out.println("zookeeper: seat " + seat.username + " exists");
		}
	}

	// 只删除本中心注册的座席
	public synchronized void RemoveSeat(SeatClientInfo seat) throws Exception
	{
		String path = SEATPATH + "/" + seat.username;
		Stat stat = zk.exists(path, false);
		if (stat != null && stat.getEphemeralOwner() == zk.getSessionId()) zk.delete(path, -1);
	}
}
