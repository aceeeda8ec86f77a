/*
 * Fetches the most recent OBD record of a call letter from HBase table t_obd, family obd.
 * GetLastOBDInfo opens a backward scan through BeginScan, checks the first row's call letter,
 * decodes its data cell and closes the scanner. It returns null when there is no row, on a
 * mismatch, or on any error.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.lib.util.HBaseKeyUtil;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class OBDTable {

	public static byte[] family = "obd".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_data = "data".getBytes();
	
	private HConnection connection;
	public OBDTable(HConnection connection) throws IOException
	{
		this.connection = connection;
	}
	
	/**
	 * The range runs from a fixed early timestamp to one day past the current time; reversed true
	 * scans forward, and false scans backward starting from the upper key.
	 */
	protected ResultScanner BeginScan(String callletter, boolean reversed)
	{
		try (HTableInterface table = connection.getTable("t_obd"))
		{
			byte[] startKey;
			byte[] endKey;
			if (reversed)
			{
				startKey = HBaseKeyUtil.getKey(callletter, 1261440000000L);
				endKey = HBaseKeyUtil.getKey(callletter, System.currentTimeMillis() + 86400000);
				Scan scan = new Scan(startKey, endKey);
				scan.setReversed(false);
				return table.getScanner(scan);
			}
			else
			{
				startKey = HBaseKeyUtil.getKey(callletter, System.currentTimeMillis() + 86400000);
				endKey = HBaseKeyUtil.getKey(callletter, 1261440000000L);
				Scan scan = new Scan(startKey, endKey);
				scan.setReversed(true);
				return table.getScanner(scan);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public GBossDataBuff.OBDInfo GetLastOBDInfo(String callletter) throws IOException
	{
		ResultScanner rsscan = null;
		try
		{
			// false selects the backward scan, so the first row returned is the one nearest the
			// upper bound.
			rsscan = BeginScan(callletter, false);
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
			
			String rowcallletter = new String(rs.getValue(family, qualifier_callLetter));
			if (!rowcallletter.equals(callletter))
			{
				rsscan.close();
				return null;
			}
			byte[] data = rs.getValue(family, qualifier_data);
			// Data is parsed after the scanner is closed; a missing or undecodable data cell ends
			// in the catch, which returns null.
			rsscan.close();
			GBossDataBuff.OBDInfo obdinfo = GBossDataBuff.OBDInfo.parseFrom(data);
			return obdinfo;
			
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
