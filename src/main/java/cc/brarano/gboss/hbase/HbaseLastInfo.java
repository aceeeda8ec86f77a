package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;
import cc.brarano.lib.util.HBaseKeyUtil;

import java.util.Iterator;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

/**
 * Reads the newest row of one call letter from tablename into a GetLastInfo_ACK reply, sent as
 * message 8013. Subclasses set tablename and turn the row into ack entries.
 */
public abstract class HbaseLastInfo
{
	protected HConnection connection;
	protected String tablename = "";

	public HbaseLastInfo(HConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Returns 0 when the row was handled. Any other value is passed back without sending the ack.
	 */
	protected abstract int GetLastInfo(ReqLastInfo reqinfo, Result rs, ComCenterDataBuff.GetLastInfo_ACK.Builder lastack);

	/**
	 * A reverse scan over the call letter's keys gives its newest row first. No row gets error 102
	 * and returns 0. Exceptions return 101 with no reply.
	 */
	public int GetLastInfo(ReqLastInfo reqinfo)
	{
		HTableInterface table = null;
		ResultScanner rsscan = null;
		try
		{
			table = connection.getTable(tablename);
			Scan scan = new Scan(HBaseKeyUtil.getKey(reqinfo.callletter, Long.MAX_VALUE), HBaseKeyUtil.getKey(reqinfo.callletter, 0));
			scan.setReversed(true);
			scan.setCaching(1);
			rsscan = table.getScanner(scan);
			Iterator<Result> iter = rsscan.iterator();
			if (!iter.hasNext())
			{
				ResponseErrorMsg(reqinfo, ResultCode.LastPosition_Error, "没有最后信息");
				return 0;
			}
			Result rs = iter.next();
			ComCenterDataBuff.GetLastInfo_ACK.Builder lastack = ComCenterDataBuff.GetLastInfo_ACK.newBuilder();
			lastack.setRetcode(0);
			lastack.setRetmsg("成功");
			lastack.setSn(reqinfo.sn);
			int retcode = GetLastInfo(reqinfo, rs, lastack);
			if (retcode != 0)
			{
				return retcode;
			}
			//发送数据出去
			ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
			basemsg.setId(8013);
			basemsg.setContent(lastack.build().toByteString());
			reqinfo.clientinfo.AppendSendMessage(basemsg.build());
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
		finally
		{
			try
			{
				if (rsscan != null)
				{
					rsscan.close();
				}
				if (table != null)
				{
					table.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void ResponseErrorMsg(ReqLastInfo reqinfo, int retcode, String msg)
	{
		ComCenterDataBuff.GetLastInfo_ACK.Builder lastack = ComCenterDataBuff.GetLastInfo_ACK.newBuilder();
		lastack.setRetcode(retcode);
		lastack.setRetmsg(msg);
		lastack.setSn(reqinfo.sn);
		//发送数据出去
		ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.Builder basemsg = ComCenterDataBuff.ComCenterMessage.ComCenterBaseMessage.newBuilder();
		basemsg.setId(8013);
		basemsg.setContent(lastack.build().toByteString());
		reqinfo.clientinfo.AppendSendMessage(basemsg.build());
	}
}
