/*
 * Reads the latest short-message row from t_sm and adds the decoded ShortMessage to the last-info
 * reply. Its static family and qualifier names are shared with SmsHistoryInfo, so both read the
 * same columns.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class SmsLastInfo extends HbaseLastInfo {
	public static byte[] family = "sm".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_data = "data".getBytes();

	public SmsLastInfo(HConnection connection) {
		super(connection);
		tablename = "t_sm";
	}

	@Override
	protected int GetLastInfo(ReqLastInfo reqinfo, Result rs,
			ComCenterDataBuff.GetLastInfo_ACK.Builder lastack) {

		try {
			String rowcallletter = new String(rs.getValue(family,
					qualifier_callLetter));
			if (!rowcallletter.equals(reqinfo.callletter)) {
				// 错误信息
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取最后故障呼号不一致");
				// Returning 0 after ResponseErrorMsg leaves the reply without an SMS entry for
				// this row.
				return 0;
			}
			byte[] data = rs.getValue(family,
					qualifier_data);

			GBossDataBuff.ShortMessage sm = GBossDataBuff.ShortMessage
					.parseFrom(data);
			lastack.addSms(sm);
			return 0;
		} catch (Exception e) {
			// An absent column (getValue returns null) or a parse failure ends here with
			// Hbase_Error.
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
