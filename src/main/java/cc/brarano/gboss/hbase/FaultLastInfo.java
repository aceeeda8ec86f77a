/*
 * Reads the newest t_fault row for a terminal and adds its stored FaultInfo to a last-info reply.
 * The record is kept whole in a single data cell.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class FaultLastInfo extends HbaseLastInfo {
	/**
	 * FaultHistoryInfo reads the same family and qualifiers.
	 */
	public static byte[] family = "fault".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_data = "data".getBytes();
	
	public FaultLastInfo(HConnection connection) {
		super(connection);
		tablename = "t_fault";
	}
	
	@Override
	protected int GetLastInfo(ReqLastInfo reqinfo, Result rs, ComCenterDataBuff.GetLastInfo_ACK.Builder lastack) {
		try {
			String rowcallletter = new String(rs.getValue(family, qualifier_callLetter));
			// The specific mismatch error is sent here and 0 is returned, so the caller does not
			// add its generic error.
			if(!rowcallletter.equals(reqinfo.callletter)) {
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取最后故障呼号不一致");
				return 0;
			}
			byte[] data = rs.getValue(family, qualifier_data);
			// Parsing happens before the add, so a bad record throws first and nothing is added to
			// the reply.
			GBossDataBuff.FaultInfo faultinfo = GBossDataBuff.FaultInfo.parseFrom(data);
			lastack.addFaults(faultinfo);
			return 0;
		}catch(Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
