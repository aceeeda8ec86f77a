/*
 * Writes a TravelInfo into t_travel under the same family and qualifiers that TravelLastInfo and
 * TravelHistoryInfo read.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.lib.util.HBaseKeyUtil;

import java.io.IOException;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;

public class TravelTable {

	private HTableInterface table = null;

	public TravelTable(HConnection connection) throws IOException {
		// 建立行程表句柄
		table = connection.getTable("t_travel");
	}

	public void WriteTravel(GBossDataBuff.TravelInfo travelinfo)
			throws IOException {
		// The key uses the call letter and start time, which the GPS back-fill leaves unchanged
		// when it rebuilds a travel.
		byte[] key = HBaseKeyUtil.getKey(travelinfo.getCallLetter(),
				travelinfo.getStartTime());
		Put put = new Put(key);
		put.add(TravelLastInfo.family, TravelLastInfo.qualifier_callLetter,
				travelinfo.getCallLetter().getBytes());

		byte[] data = travelinfo.toByteArray();
		put.add(TravelLastInfo.family, TravelLastInfo.qualifier_data, data);

		table.put(put);
		// flushCommits sends the put at once rather than leaving it in the client write buffer.
		table.flushCommits();
	}
}
