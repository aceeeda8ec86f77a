/*
 * Maps each row of HBase table t_operate to an OperateData entry of a history ACK, using the
 * column names defined in OperateDataLastInfo.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class OperateDataHistoryInfo extends HbaseHistoryInfo
{
	public OperateDataHistoryInfo(HConnection connection)
	{
		super(connection);
		tablename = "t_operate";
	}

	@Override
	protected int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs, ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack)
	{
		try
		{
			String callletter = new String(rs.getValue(OperateDataLastInfo.family, OperateDataLastInfo.qualifier_callLetter));
			// On a call-letter mismatch this sends its own error ACK, since the returned
			// Hbase_Error makes the paging loop return without sending anything.
			if (!callletter.equals(reqinfo.callletter))
			{
				reqinfo.stop();
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取历史运营数据呼号不一致");
				return ResultCode.Hbase_Error;
			}

			byte[] data = rs.getValue(OperateDataLastInfo.family, OperateDataLastInfo.qualifier_data);

			historyack.addOperates(GBossDataBuff.OperateData.parseFrom(data));
			return 0;

		}
		catch (Exception e)
		{
			// A parse or missing-cell failure returns Hbase_Error without an ACK.
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
