/*
 * Turns one t_history row into a GPS entry on a history reply, using the family and qualifiers
 * declared by GpsLastInfo. It returns 0 when the entry is added and ResultCode.Hbase_Error on a
 * call-letter mismatch or any exception.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class GpsHistoryInfo extends HbaseHistoryInfo {
	public GpsHistoryInfo(HConnection connection) {
		super(connection);
		tablename = "t_history";
	}
	
	/**
	 * A mismatched row sends no message; the error code is the only signal to the caller.
	 */
	@Override
	protected int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs, ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack) {
		try {
			// The call letter is decoded with the default charset. A missing cell makes this
			// throw, and the catch turns that into Hbase_Error.
			String rowcallletter = new String(rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_callLetter));
			if(!rowcallletter.equals(reqinfo.callletter)) {
				return ResultCode.Hbase_Error;
			}
			byte[] baseData = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_base);
			byte[] referposition = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_referposition);
			byte[] content = rs.getValue(GpsLastInfo.family, GpsLastInfo.qualifier_content);
			// The GPS builder is added to the reply before its base info is parsed.
			GBossDataBuff.GpsInfo.Builder gpsinfo = historyack.addGpsesBuilder();
			gpsinfo.setCallLetter(reqinfo.callletter);
			gpsinfo.setBaseInfo(GBossDataBuff.GpsBaseInfo.parseFrom(baseData));
			// The reference position is parsed only when its cell is present and non-empty;
			// otherwise the field stays unset.
			if(referposition != null && referposition.length > 0) {
				GBossDataBuff.GpsReferPosition refer = GBossDataBuff.GpsReferPosition.parseFrom(referposition);
				gpsinfo.setReferPosition(refer);
			}
			if(content != null && content.length > 0) {
				// Content is copied as raw bytes and is not parsed.
				gpsinfo.setContent(ByteString.copyFrom(content));
			}
			return 0;
		}catch(Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
