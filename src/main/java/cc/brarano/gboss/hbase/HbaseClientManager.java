/*
 * Routes HBase reads in two ways. Last-info requests are dealt round-robin to a fixed set of
 * worker threads. Each history request is put in a shared list and read page by page on a
 * scheduled pool. Later next-page and stop calls find a running request through that list, which
 * is guarded by its own monitor, and a task on the same pool drops entries once they are stopped
 * or idle. The constructor only builds the HBase configuration, so start() must run before any
 * request: it opens the connection the readers use and creates the workers and the pool.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.lib.util.SystemConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 * Hands last-info requests to the GetLastInfoThread workers and runs history requests on its own
 * threads, keeping each running history until it ends, is stopped or stays idle too long.
 * start() must be called after hbaseclientmanager is set, because the workers read it.
 */
public class HbaseClientManager {
	public static HbaseClientManager hbaseclientmanager = null;

	private static int lastinfothreadcount = 4;		// 读最后信息的线程数
	private static int historythreadcount = 4;		// 读历史信息的线程数
	private static long historyidletime = 60000;	// 历史请求空闲超时(HBase扫描租约默认60秒)

	public Configuration config = null;

	private HConnection connection = null;
	private GetLastInfoThread[] lastinfothreads = null;
	/**
	 * Index of the next worker to receive a last-info request; it is read and advanced only under
	 * this object's lock.
	 */
	private int lastinfoindex = 0;
	private ScheduledExecutorService historyexecutor = null;
	/**
	 * Running history requests; every access is synchronized on the list itself.
	 */
	private ArrayList<ReqHistoryInfo> historylist = new ArrayList<ReqHistoryInfo>();

	public HbaseClientManager() {
		config = HBaseConfiguration.create();
		config.set("hbase.zookeeper.quorum", SystemConfig.getHbaseProperties("hbase.zookeeper.quorum"));
		config.set("hbase.zookeeper.property.clientPort", SystemConfig.getHbaseProperties("hbase.zookeeper.property.clientPort"));
	}

	public void start() throws IOException {
		// Opened first because the history readers built later by CreateHistoryInfo take this
		// connection.
		connection = HConnectionManager.createConnection(config);
		lastinfothreads = new GetLastInfoThread[lastinfothreadcount];
		for(int i=0; i<lastinfothreadcount; i++) {
			lastinfothreads[i] = new GetLastInfoThread("GetLastInfoThread" + i);
			lastinfothreads[i].start();
		}
		// The same pool runs the cleanup task and every history page read, so a long scan occupies
		// one of its threads.
		historyexecutor = Executors.newScheduledThreadPool(historythreadcount);
		// 每秒清除空闲的历史请求
		historyexecutor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				synchronized (historylist) {
					// Walks backwards so that remove(i) does not shift an unvisited entry into an
					// index already passed.
					for(int i=historylist.size()-1; i>=0; i--) {
						ReqHistoryInfo reqinfo = historylist.get(i);
						// reqtime changes only at construction and in GetNextHistoryInfo. A
						// request with no next-page call for more than 60000 ms is dropped:
						// reqtime 1000 and now 61001 give 60001, which removes it.
						if(reqinfo.readstop || now - reqinfo.reqtime > historyidletime) {
							historylist.remove(i);
							reqinfo.stop();
						}
					}
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	public void AppendLastInfo(CenterClientInfo clientinfo, String callletter, int infotype, String sn) {
		GetLastInfoThread thread;
		// 轮流交给各线程
		synchronized (this) {
			thread = lastinfothreads[lastinfoindex];
			// With four workers the index runs 0, 1, 2, 3, 0, and so on.
			lastinfoindex = (lastinfoindex + 1) % lastinfothreads.length;
		}
		// Handed over outside the lock, so a slow append does not hold up other callers.
		thread.AppendLastInfo(clientinfo, callletter, infotype, sn);
	}

	/**
	 * An info type without a reader (2008) is accepted but reads nothing and gets no reply, as in
	 * GetLastInfoThread.
	 */
	public void AppendHistoryInfo(CenterClientInfo clientinfo, String callletter, int infotype, long starttime, long endtime,
			int pagenumber, int totalnumber, boolean autonextpage, String sn, boolean reversed) {
		final HbaseHistoryInfo hbasehistoryinfo = CreateHistoryInfo(infotype);
		if(hbasehistoryinfo == null) {
			return;
		}
		final ReqHistoryInfo reqinfo = new ReqHistoryInfo(clientinfo, callletter, infotype, starttime, endtime,
				pagenumber, totalnumber, autonextpage, sn, reversed);
		synchronized (historylist) {
			// Listed before the read is queued, so a stop or next-page call can find it even
			// before its first page starts.
			historylist.add(reqinfo);
		}
		historyexecutor.execute(new Runnable() {
			public void run() {
				// 同一请求的各页依次读
				synchronized (reqinfo) {
					if(reqinfo.readstop) {
						return;
					}
					// A failing read is only logged; no reply is sent from here.
					int retcode = hbasehistoryinfo.GetHistoryInfo(reqinfo);
					if(retcode != 0) {
						System.out.println("GetHistoryInfo " + reqinfo.callletter + " " + reqinfo.infotype + " error " + retcode);
					}
					// 读的时候被中止，关掉留下的扫描
					if(reqinfo.readstop) {
						reqinfo.stop();
					}
				}
			}
		});
	}

	/**
	 * Reads the next pages of a running history that is not read automatically. Returns 0 when the
	 * request is found, else 28.
	 */
	public int GetNextHistoryInfo(CenterClientInfo clientinfo, String callletter, int infotype, String sn, final int pages) {
		final ReqHistoryInfo reqinfo = FindHistoryInfo(clientinfo, callletter, infotype, sn, false);
		if(reqinfo == null) {
			return ResultCode.NoRequest_Error;
		}
		// Refreshes the idle clock that the cleanup task checks.
		reqinfo.reqtime = System.currentTimeMillis();
		// Never null here: only requests whose type had a reader were listed, and the match
		// required the same infotype.
		final HbaseHistoryInfo hbasehistoryinfo = CreateHistoryInfo(infotype);
		historyexecutor.execute(new Runnable() {
			public void run() {
				synchronized (reqinfo) {
					if(reqinfo.readstop) {
						return;
					}
					reqinfo.nexttimes = pages;
					int retcode = hbasehistoryinfo.GetNextHistoryInfo(reqinfo);
					if(retcode != 0) {
						System.out.println("GetNextHistoryInfo " + reqinfo.callletter + " " + reqinfo.infotype + " error " + retcode);
					}
					if(reqinfo.readstop) {
						reqinfo.stop();
					}
				}
			}
		});
		// Returns as soon as the read is queued; errors in the read itself are only logged.
		return 0;
	}

	/**
	 * Returns 0 when the request is found and stopped, else 28.
	 */
	public int StopHistoryInfo(CenterClientInfo clientinfo, String callletter, int infotype, String sn) {
		// Taken off the list here. A read already in progress sees readstop after its page and
		// closes any scanner left.
		ReqHistoryInfo reqinfo = FindHistoryInfo(clientinfo, callletter, infotype, sn, true);
		if(reqinfo == null) {
			return ResultCode.NoRequest_Error;
		}
		reqinfo.stop();
		return 0;
	}

	private ReqHistoryInfo FindHistoryInfo(CenterClientInfo clientinfo, String callletter, int infotype, String sn, boolean remove) {
		synchronized (historylist) {
			for(int i=0; i<historylist.size(); i++) {
				ReqHistoryInfo reqinfo = historylist.get(i);
				// clientinfo is compared by identity and stopped requests are passed over; the
				// earliest listed match wins.
				if(reqinfo.clientinfo == clientinfo && reqinfo.infotype == infotype && !reqinfo.readstop
						&& reqinfo.callletter.equals(callletter) && reqinfo.sn.equals(sn)) {
					if(remove) {
						historylist.remove(i);
					}
					return reqinfo;
				}
			}
		}
		return null;
	}

	private HbaseHistoryInfo CreateHistoryInfo(int infotype) {
		switch(infotype) {
		case 2001:
			return new GpsHistoryInfo(connection);
		case 2002:
			return new OperateDataHistoryInfo(connection);
		case 2003:
			return new SmsHistoryInfo(connection);
		case 2005:
			return new TravelHistoryInfo(connection);
		case 2006:
			return new FaultHistoryInfo(connection);
		case 2007:
			return new AlarmHistoryInfo(connection);
		default:
			return null;
		}
	}
}
