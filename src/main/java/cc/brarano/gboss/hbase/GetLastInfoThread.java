/*
 * Worker thread that serves last-info requests queued by other threads. AppendLastInfo adds
 * requests under a lock. run repeatedly moves the whole queue into a private list and handles each
 * request in order, choosing a table-specific reader by infotype. Readers share this thread's own
 * HBase connection. A nonzero reader result produces a generic error reply.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.CenterClientInfo;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class GetLastInfoThread extends Thread {
	private HConnection connection = null;
	/**
	 * The thread takes its config from the shared HbaseClientManager instance but opens a separate
	 * connection for itself.
	 */
	private HbaseClientManager clientmanager = HbaseClientManager.hbaseclientmanager;
	
	/**
	 * Guarded by its own monitor; producers and run both lock it.
	 */
	private ArrayList<ReqLastInfo> lastinfolist;
	
	public GetLastInfoThread(String name) throws IOException {
		super(name);
		connection = HConnectionManager.createConnection(clientmanager.config);
		
		lastinfolist = new ArrayList<ReqLastInfo>();
	}
	
	public void AppendLastInfo(CenterClientInfo clientinfo, String callletter, int infotype, String sn) {
		synchronized (lastinfolist) {
			lastinfolist.add(new ReqLastInfo(clientinfo, callletter, infotype, sn));
		}
	}
	
	@Override
	public void run() {
		// Becomes true once any request in the current pass returns 0. The thread sleeps only when
		// a pass handled nothing successfully.
		boolean haslast = false;
		ArrayList<ReqLastInfo> tmplistinfo = new ArrayList<ReqLastInfo>();
		while(true) {
			haslast = false;
			try {
				// take over all pending requests, then handle them outside the lock
				synchronized (lastinfolist) {
					// The private list survives across passes, so anything still in it is handled
					// again before newly drained requests.
					if(lastinfolist.size() > 0) {
						tmplistinfo.addAll(lastinfolist);
						lastinfolist.clear();
					}
				}
				while(true) {
					if(tmplistinfo.size() <= 0) {
						if(!haslast) {
							// A 5 ms pause when the pass was empty or all failed. With three
							// requests and one success, the loop polls again at once.
							sleep(5);
						}
						break;
					}
					ReqLastInfo reqinfo = tmplistinfo.get(0);
					int retcode = GetLastInfoFromHbase(reqinfo);
					// The request is removed only after handling. If a Throwable escapes, it stays
					// at index 0 and is retried on the next pass.
					tmplistinfo.remove(0);
					if(retcode == 0) {
						haslast = true;
					}else {
						HbaseLastInfo.ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "读最后信息异常");
					}
				}
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	private int GetLastInfoFromHbase(ReqLastInfo reqinfo) {
		HbaseLastInfo hbaselastinfo = null;
		// Codes map to readers: 2001 GPS, 2002 operate data, 2003 SMS, 2005 travel, 2006 fault,
		// 2007 alarm.
		switch(reqinfo.infotype) {
		case 2001:
			hbaselastinfo = new GpsLastInfo(connection);
			break;
		case 2002:
			hbaselastinfo = new OperateDataLastInfo(connection);
			break;
		case 2003:
			hbaselastinfo = new SmsLastInfo(connection);
			break;
		case 2005:
			hbaselastinfo = new TravelLastInfo(connection);
			break;
		case 2006:
			hbaselastinfo = new FaultLastInfo(connection);
			break;
		case 2007:
			hbaselastinfo = new AlarmLastInfo(connection);
			break;
	    default:
	    	break;
		}
		if(hbaselastinfo != null) {
			return hbaselastinfo.GetLastInfo(reqinfo);
		}
		// An unmapped infotype, such as 2004, gets no reply and still counts as success.
		return 0;
	}
}
