/*
 * Streams one call letter's HBase history over a time range to a client as paged ACK messages, all
 * with id 8014. BeginScan stores the scanner in reqinfo; GetHistoryInfo(reqinfo) sends the first
 * page and continues while autonext holds, and GetNextHistoryInfo later resumes the same iterator
 * for up to nexttimes pages. A subclass sets tablename and adds each Result to the ACK through the
 * abstract overload. readnumber in reqinfo counts rows across both methods, and stop() is called
 * on every error and when the last page goes out.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.lib.util.HBaseKeyUtil;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public abstract class HbaseHistoryInfo
{
	protected HConnection connection;
	protected String tablename = "";

	public HbaseHistoryInfo(HConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Adds one row to historyack and returns 0, or a nonzero code that ends paging; the caller
	 * then sends nothing more, so any error ACK must come from the override.
	 */
	protected abstract int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs, ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack);

	public int GetHistoryInfo(ReqHistoryInfo reqinfo)
	{
		ResultScanner rsscan = null;
		try
		{
			rsscan = BeginScan(reqinfo);
			if (rsscan == null)
			{
				// Failures before any page is sent are reported to the client as an error ACK, and
				// 0 is returned.
				reqinfo.stop();
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "遍历失败");
				return 0;
			}
			Iterator<Result> iter = reqinfo.iter = rsscan.iterator();
			if (!iter.hasNext())
			{
				rsscan.close();
				reqinfo.stop();
				ResponseErrorMsg(reqinfo, ResultCode.HistoryPosition_Error, "没有历史信息");
				return 0;
			}
			ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack = ComCenterDataBuff.GetHistoryInfo_ACK.newBuilder();
			historyack.setRetcode(0);
			historyack.setRetmsg("成功");
			historyack.setSn(reqinfo.sn);
			historyack.setLastPage(false);
			int pagenumber = 0;
			//分页
			while (iter.hasNext())
			{
				Result rs = iter.next();
				int retcode = GetHistoryInfo(reqinfo, rs, historyack);
				if (retcode != 0)
				{
					reqinfo.stop();
					return retcode;
				}
				pagenumber++;
				reqinfo.readnumber++;
				// Example with page size 10, totalnumber 25, autonext set and 30 matching rows:
				// rows 1-10 and 11-20 go out as full pages, then after row 25 readnumber reaches
				// 25 and the loop breaks with 5 rows pending, which are sent below as the last
				// page.
				if (pagenumber >= reqinfo.pagenumber)
				{
					//到了一页的长度
					reqinfo.reqtime = System.currentTimeMillis();
					// A full page is also marked last when the total is reached or the scan has no
					// more rows, so no further page follows it.
					if (reqinfo.readnumber >= reqinfo.totalnumber || !iter.hasNext())
					{
						//已经达到总记录数或者遍历完了
						reqinfo.stop();
						historyack.setLastPage(true);
					}
					//发送前一页数据出去
					ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
					basemsg.setId(8014);
					basemsg.setContent(historyack.build().toByteString());
					reqinfo.clientinfo.AppendSendMessage(basemsg.build());
					//否则，下一页
					pagenumber = 0;
					historyack.clearGpses();
					historyack.clearAlarms();
					historyack.clearFaults();
					historyack.clearOperates();
					historyack.clearSms();
					historyack.clearTravels();
					// The scanner and its iterator stay in reqinfo so GetNextHistoryInfo can resume
					// them; a new iterator would lose the row hasNext() has already read.
					if (reqinfo.readstop || !reqinfo.autonext)
					{
						//被中止，或者不是自动下一页
						return 0;
					}
				}
				if (reqinfo.readnumber >= reqinfo.totalnumber)
				{
					break;
				}
			}
			// Reached when the iterator is exhausted or the total cut-off breaks the loop; rows
			// gathered since the last full page go out as the final page.
			reqinfo.stop();
			historyack.setLastPage(true);
			//发送最后一页数据出去
			ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
			basemsg.setId(8014);
			basemsg.setContent(historyack.build().toByteString());
			reqinfo.clientinfo.AppendSendMessage(basemsg.build());
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reqinfo.stop();
			// Any exception stops the request and returns Hbase_Error without sending an ACK.
			return ResultCode.Hbase_Error;
		}

	}

	/**
	 * Continues the iterator in reqinfo.iter and sends at most reqinfo.nexttimes full pages, ending
	 * with the page flagged as last as GetHistoryInfo does. If no rows remain, an empty page
	 * flagged as last is still sent.
	 */
	public int GetNextHistoryInfo(ReqHistoryInfo reqinfo)
	{
		try
		{
			// reqinfo.iter must already be set by GetHistoryInfo; a null iterator throws here and
			// ends up as Hbase_Error.
			Iterator<Result> iter = reqinfo.iter;
			ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack = ComCenterDataBuff.GetHistoryInfo_ACK.newBuilder();
			historyack.setRetcode(0);
			historyack.setRetmsg("成功");
			historyack.setSn(reqinfo.sn);
			historyack.setLastPage(false);
			int pagenumber = 0;
			//分页
			while (iter.hasNext())
			{
				Result rs = iter.next();
				int retcode = GetHistoryInfo(reqinfo, rs, historyack);
				if (retcode != 0)
				{
					reqinfo.stop();
					return retcode;
				}
				pagenumber++;
				reqinfo.readnumber++;
				if (pagenumber >= reqinfo.pagenumber)
				{
					//到了一页的长度
					if (reqinfo.readnumber >= reqinfo.totalnumber || !iter.hasNext())
					{
						//已经达到总记录数或者遍历完了
						reqinfo.stop();
						historyack.setLastPage(true);
					}
					//发送前一页数据出去
					ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
					basemsg.setId(8014);
					basemsg.setContent(historyack.build().toByteString());
					reqinfo.clientinfo.AppendSendMessage(basemsg.build());
					//重新计时
					reqinfo.reqtime = System.currentTimeMillis();
					// Each page sent in this call uses up one of nexttimes; with nexttimes 2 and
					// page size 10, at most 20 rows go out before 0 is returned without calling
					// stop().
					reqinfo.nexttimes--;
					if (reqinfo.readstop || reqinfo.nexttimes <= 0)
					{
						//已是最后一页、被中止，或者不用再翻页了
						return 0;
					}
					//否则，下一页
					pagenumber = 0;
					historyack.clearGpses();
					historyack.clearAlarms();
					historyack.clearFaults();
					historyack.clearOperates();
					historyack.clearSms();
					historyack.clearTravels();
				}
				if (reqinfo.readnumber >= reqinfo.totalnumber)
				{
					break;
				}
			}
			reqinfo.stop();
			historyack.setLastPage(true);
			//发送最后一页数据出去
			ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
			basemsg.setId(8014);
			basemsg.setContent(historyack.build().toByteString());
			reqinfo.clientinfo.AppendSendMessage(basemsg.build());
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reqinfo.stop();
			return ResultCode.Hbase_Error;
		}

	}

	protected ResultScanner BeginScan(ReqHistoryInfo reqinfo)
	{
		// The scanner keeps working after its table handle is closed.
		try (HTableInterface table = connection.getTable(tablename))
		{
			byte[] startKey;
			byte[] endKey;
			// true builds a forward scan from the starttime key to the endtime key, false a
			// backward scan from the endtime key to the starttime key; the second key is excluded.
			if (reqinfo.reversed)
			{
				startKey = HBaseKeyUtil.getKey(reqinfo.callletter, reqinfo.starttime);
				endKey = HBaseKeyUtil.getKey(reqinfo.callletter, reqinfo.endtime);
				Scan scan = new Scan(startKey, endKey);
				scan.setReversed(false);
				scan.setCaching(reqinfo.totalnumber);
				reqinfo.rsscan = table.getScanner(scan);
			}
			else
			{
				startKey = HBaseKeyUtil.getKey(reqinfo.callletter, reqinfo.endtime);
				endKey = HBaseKeyUtil.getKey(reqinfo.callletter, reqinfo.starttime);
				Scan scan = new Scan(startKey, endKey);
				scan.setReversed(true);
				scan.setCaching(reqinfo.totalnumber);
				reqinfo.rsscan = table.getScanner(scan);
			}
			return reqinfo.rsscan;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Sends a single ACK marked as last page with the given code and message and no data entries;
	 * it does not stop the request, so callers call stop() themselves.
	 */
	public static void ResponseErrorMsg(ReqHistoryInfo reqinfo, int retcode, String msg)
	{
		ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack = ComCenterDataBuff.GetHistoryInfo_ACK.newBuilder();
		historyack.setRetcode(retcode);
		historyack.setRetmsg(msg);
		historyack.setSn(reqinfo.sn);
		historyack.setLastPage(true);
		//发送数据出去
		ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsg.setId(8014);
		basemsg.setContent(historyack.build().toByteString());
		reqinfo.clientinfo.AppendSendMessage(basemsg.build());
	}

}
