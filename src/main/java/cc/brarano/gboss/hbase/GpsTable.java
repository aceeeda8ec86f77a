/*
 * Reads GPS records from HBase table t_history using row keys that HBaseKeyUtil builds from a call
 * letter and a time. GetGpsInfo fetches one exact row, while GetFirstGpsInfo opens a range scan
 * through BeginScan, takes its first row and closes the scanner. Both reject rows whose stored
 * call letter differs from the one asked for, and decode the same cells that GpsLastInfo names.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.lib.util.HBaseKeyUtil;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class GpsTable
{
	/**
	 * One table handle is taken in the constructor and shared by every call on this object.
	 */
	private HTableInterface table = null;

	public GpsTable(HConnection connection) throws IOException
	{
		table = connection.getTable("t_history");
	}

	public GBossDataBuff.GpsInfo GetGpsInfo(String callletter, long gpstime) throws IOException
	{
		byte[] key = HBaseKeyUtil.getKey(callletter, gpstime);
		Get get = new Get(key);
		Result rs = table.get(get);
		if (rs.isEmpty())
		{
			return null;
		}
		// A row lacking the call-letter cell makes new String throw NullPointerException, which
		// this method does not catch.
		String rowcallletter = new String(rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_callLetter));
		if (!rowcallletter.equals(callletter))
		{
			return null;
		}
		byte[] baseData = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_base);
		byte[] referposition = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_referposition);
		byte[] content = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_content);

		GBossDataBuff.GpsInfo.Builder gpsinfo = GBossDataBuff.GpsInfo.newBuilder();
		gpsinfo.setCallLetter(callletter);

		// Base info is required: a missing cell or undecodable bytes throws out of this method,
		// while the two cells below are optional and skipped when missing or zero-length.
		gpsinfo.setBaseInfo(GBossDataBuff.GpsBaseInfo.parseFrom(baseData));
		if (referposition != null && referposition.length > 0)
		{
			gpsinfo.setReferPosition(GBossDataBuff.GpsReferPosition.parseFrom(referposition));
		}
		if (content != null && content.length > 0)
		{
			gpsinfo.setContent(ByteString.copyFrom(content));
		}

		return gpsinfo.build();
	}

	/**
	 * The flag is read as given: true builds a forward scan from the starttime key to the stoptime
	 * key, false a reversed scan from the stoptime key down to the starttime key. In both, the
	 * first key is included and the second excluded, and any exception yields null.
	 */
	protected ResultScanner BeginScan(String callletter, long starttime, long stoptime, boolean reversed)
	{
		byte[] startKey;
		byte[] endKey;
		try
		{
			ResultScanner rsscan;
			if (reversed)
			{
				startKey = HBaseKeyUtil.getKey(callletter, starttime);
				endKey = HBaseKeyUtil.getKey(callletter, stoptime);
				Scan scan = new Scan(startKey, endKey);
				scan.setReversed(false);
				rsscan = table.getScanner(scan);
			}
			else
			{
				startKey = HBaseKeyUtil.getKey(callletter, stoptime);
				endKey = HBaseKeyUtil.getKey(callletter, starttime);
				Scan scan = new Scan(startKey, endKey);
				scan.setReversed(true);
				rsscan = table.getScanner(scan);
			}
			return rsscan;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the forward scan and returns the first row from starttime on. Returns null when there is
	 * no row, the row belongs to another call letter, or anything throws.
	 */
	public GBossDataBuff.GpsInfo GetFirstGpsInfo(String callletter, long starttime, long stoptime) throws IOException
	{
		ResultScanner rsscan = null;
		try
		{
			rsscan = BeginScan(callletter, starttime, stoptime, true);
			if (rsscan == null)
			{
				return null;
			}
			Iterator<Result> iter = rsscan.iterator();
			if (!iter.hasNext())
			{
				rsscan.close();
				return null;
			}
			Result rs = iter.next();

			String rowcallletter = new String(rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_callLetter));
			if (!rowcallletter.equals(callletter))
			{
				rsscan.close();
				return null;
			}
			byte[] baseData = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_base);
			byte[] referposition = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_referposition);
			byte[] content = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_content);

			// The Result already holds the cells on the client, so the scanner is closed before
			// parsing; clearing the variable keeps the catch block from closing it again.
			rsscan.close();
			rsscan = null;

			GBossDataBuff.GpsInfo.Builder gpsinfo = GBossDataBuff.GpsInfo.newBuilder();
			gpsinfo.setCallLetter(callletter);

			gpsinfo.setBaseInfo(GBossDataBuff.GpsBaseInfo.parseFrom(baseData));
			if (referposition != null && referposition.length > 0)
			{
				gpsinfo.setReferPosition(GBossDataBuff.GpsReferPosition.parseFrom(referposition));
			}
			if (content != null && content.length > 0)
			{
				gpsinfo.setContent(ByteString.copyFrom(content));
			}

			return gpsinfo.build();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (rsscan != null)
			{
				rsscan.close();
			}
			return null;
		}
	}
}
