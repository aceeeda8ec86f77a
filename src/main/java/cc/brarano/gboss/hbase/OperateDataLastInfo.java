/*
 * Reads the latest operate-data row from t_operate and adds the decoded OperateData to the
 * last-info reply. GetLastInfo checks that the row's stored call letter matches the request before
 * it decodes the data cell.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class OperateDataLastInfo extends HbaseLastInfo {
	public static byte[] family = "operate".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_data = "data".getBytes();

	public OperateDataLastInfo(HConnection connection) {
		super(connection);
		tablename = "t_operate";
	}

	@Override
	protected int GetLastInfo(ReqLastInfo reqinfo, Result rs,
			ComCenterDataBuff.GetLastInfo_ACK.Builder lastack) {

		try {
			String rowcallletter = new String(rs.getValue(family,
					qualifier_callLetter));
			if (!rowcallletter.equals(reqinfo.callletter)) {
				// 错误信息
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取最后运营数据呼号不一致");
				// On a mismatch the error goes out through ResponseErrorMsg and 0 is returned, so
				// nothing is added to the reply.
				return 0;
			}
			byte[] data = rs.getValue(family, qualifier_data);
			GBossDataBuff.OperateData operatedata = GBossDataBuff.OperateData
					.parseFrom(data);
			lastack.addOperates(operatedata);
			return 0;
		} catch (Exception e) {
			// This is reached when an absent column makes getValue return null, or when parseFrom
			// rejects the bytes.
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
