/*
 * Turns each t_sm row of a history query into a ShortMessage in the history reply, reading the
 * family and qualifier names defined on SmsLastInfo.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class SmsHistoryInfo extends HbaseHistoryInfo {

	public SmsHistoryInfo(HConnection connection) {
		super(connection);
		tablename = "t_sm";
	}

	@Override
	protected int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs,
			ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack) {

		try {
			String rowcallletter = new String(rs.getValue(SmsLastInfo.family,
					SmsLastInfo.qualifier_callLetter));
			// Unlike the last-info path, a call-letter mismatch returns Hbase_Error directly and
			// sends no separate error message.
			if (!rowcallletter.equals(reqinfo.callletter))
				return ResultCode.Hbase_Error;
			byte[] data = rs.getValue(SmsLastInfo.family,
					SmsLastInfo.qualifier_data);
			historyack
					.addSms(GBossDataBuff.ShortMessage.parseFrom(data));
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}

}
