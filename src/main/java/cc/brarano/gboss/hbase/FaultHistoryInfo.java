/*
 * Turns one t_fault row into a fault entry on a history reply, using FaultLastInfo's column names.
 * It returns Hbase_Error on a call-letter mismatch or any exception.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class FaultHistoryInfo extends HbaseHistoryInfo {
	public FaultHistoryInfo(HConnection connection) {
		super(connection);
		tablename = "t_fault";
	}
	
	@Override
	protected int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs, ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack) {
		try {
			String rowcallletter = new String(rs.getValue(FaultLastInfo.family, FaultLastInfo.qualifier_callLetter));
			// A mismatch is only signalled by the return code; no message is sent here.
			if(!rowcallletter.equals(reqinfo.callletter)) {
				return ResultCode.Hbase_Error;
			}
			byte[] data = rs.getValue(FaultLastInfo.family, FaultLastInfo.qualifier_data);
			// The whole fault record is stored as one serialized FaultInfo in the data cell.
			historyack.addFaults(GBossDataBuff.FaultInfo.parseFrom(data));
			return 0;
		}catch(Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
