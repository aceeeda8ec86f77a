/*
 * Turns one HBase row from the t_alarm table into an alarm entry on a history reply. It reads the
 * same column family and qualifiers that AlarmLastInfo declares. It returns 0 when the entry is
 * added and ResultCode.Hbase_Error otherwise.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class AlarmHistoryInfo extends HbaseHistoryInfo {
	public AlarmHistoryInfo(HConnection connection) {
		super(connection);
		tablename = "t_alarm";
	}
	
	/**
	 * Unlike AlarmLastInfo, a row for another call letter is reported only through the return
	 * code, and no error message is sent from here.
	 */
	@Override
	protected int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs, ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack) {
		try {
			// The stored call letter is decoded with the platform default charset. If the row
			// lacks that cell, the constructor throws and the catch returns Hbase_Error.
			String rowcallletter = new String(rs.getValue(AlarmLastInfo.family, AlarmLastInfo.qualifier_callLetter));
			if(!rowcallletter.equals(reqinfo.callletter)) {
				return ResultCode.Hbase_Error;
			}
			byte[] baseData = rs.getValue(AlarmLastInfo.family, AlarmLastInfo.qualifier_base);
			byte[] referposition = rs.getValue(AlarmLastInfo.family, AlarmLastInfo.qualifier_referposition);
			byte[] content = rs.getValue(AlarmLastInfo.family, AlarmLastInfo.qualifier_content);
			GBossDataBuff.AlarmInfo.Builder alarminfo = historyack.addAlarmsBuilder();
			alarminfo.setCallLetter(reqinfo.callletter);
			// Base info is parsed with no presence check; a parse failure ends up in the catch
			// below.
			alarminfo.setBaseInfo(GBossDataBuff.GpsBaseInfo.parseFrom(baseData));
			// Refer position and content are optional and are skipped when the cell is missing or
			// empty.
			if(referposition != null && referposition.length > 0) {
				alarminfo.setReferPosition(GBossDataBuff.GpsReferPosition.parseFrom(referposition));
			}
			if(content != null && content.length > 0) {
				alarminfo.setContent(ByteString.copyFrom(content));
			}
			return 0;
		}catch(Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
