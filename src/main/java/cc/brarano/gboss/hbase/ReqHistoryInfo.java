package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.CenterClientInfo;

import java.util.Iterator;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

/**
 * Holds one history request while it is paged; its package-visible fields are read and written
 * directly by HbaseHistoryInfo and HbaseClientManager.
 */
public class ReqHistoryInfo {
	CenterClientInfo clientinfo;
	String callletter;
	int infotype;
	long starttime;
	long endtime;
	int pagenumber;		// 每页条数
	int totalnumber;	// 总条数
	int readnumber = 0;	// 已读条数
	boolean autonext;	// 自动下一页
	String sn;
	boolean reversed;
	volatile boolean readstop = false;	// 被中止或已读完
	volatile long reqtime;	// 最后活动时间
	int nexttimes = 0;	// 还要翻的页数
	ResultScanner rsscan = null;
	Iterator<Result> iter = null;	// rsscan的遍历器, 翻页时接着用

	public ReqHistoryInfo(CenterClientInfo clientinfo, String callletter, int infotype,
			long starttime, long endtime, int pagenumber, int totalnumber,
			boolean autonext, String sn, boolean reversed) {
		this.clientinfo = clientinfo;
		this.callletter = callletter;
		this.infotype = infotype;
		this.starttime = starttime;
		this.endtime = endtime;
		this.pagenumber = pagenumber;
		this.totalnumber = totalnumber;
		this.autonext = autonext;
		this.sn = sn;
		this.reversed = reversed;
		this.reqtime = System.currentTimeMillis();
	}

	/**
	 * Marks the request stopped and closes its scanner. It may be called from another thread while
	 * a page is being read; the reader then stops at the next page.
	 */
	public void stop() {
		readstop = true;
		ResultScanner scan = rsscan;
		rsscan = null;
		if(scan != null) {
			scan.close();
		}
	}
}
