/*
 * Fills the "t_fault" HBase table with fake fault records. It writes one record for every call
 * letter at every step from starttime to stoptime, inclusive, in steps of interval. The call
 * letter list, table, time range and interval come from WriteHbase. Puts are sent in batches of up
 * to 1000. A dialog reports completion or the first IOException.
 */
package cc.brarano.gboss.comcenter.testtools;

import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.hbase.FaultLastInfo;
import cc.brarano.lib.util.HBaseKeyUtil;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.hadoop.hbase.client.Put;

public class WriteHbaseFault extends WriteHbase {

	public WriteHbaseFault(String callletters, long starttime, long stoptime,
			int interval) throws IOException {
		super("t_fault", callletters, starttime, stoptime, interval);
	}

	@Override
	public void run(){
		GBossDataBuff.FaultInfo.Builder faultinfo;
		ArrayList<Put> putlist = new ArrayList<Put>();

		try{
			// Both ends are included: start 0, stop 10000 and interval 5000 give three time steps.
			for (long l = starttime; l <= stoptime; l += interval) {
				for(int i = 0; i < callletterlist.length; i++){
					faultinfo = GBossDataBuff.FaultInfo.newBuilder();
					faultinfo.setCallLetter(callletterlist[i]);
					faultinfo.setFaultTime(l);
					faultinfo.addFaultCode("P0301");
					faultinfo.addFaultCode("P0325");
					faultinfo.addFaultCode("P0400");
					faultinfo.addFaultCode("P0520");
					
					// The row key is built from the call letter and the fault time, so each letter
					// and time pair maps to one row.
					byte[] key = HBaseKeyUtil.getKey(callletterlist[i], l);
					Put put = new Put(key);
					put.add(FaultLastInfo.family, FaultLastInfo.qualifier_callLetter, callletterlist[i].getBytes());
					byte[] data = faultinfo.build().toByteArray();
					put.add(FaultLastInfo.family, FaultLastInfo.qualifier_data, data);
						
					putlist.add(put);
					// Sending and clearing every 1000 puts keeps the pending list from growing
					// with the full range.
					if(putlist.size() >= 1000){
						table.put(putlist);
						table.flushCommits();
						putlist.clear();
					}
				}
			}
			// This flushes the last partial batch, which the loop leaves behind when the total is
			// not a multiple of 1000.
			if(putlist.size() > 0){
				table.put(putlist);
				table.flushCommits();
				putlist.clear();
			}
			JOptionPane.showMessageDialog(null, "插入故障到Hbase结束");
		}catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "插入故障到Hbase失败");
		}
	}
}
