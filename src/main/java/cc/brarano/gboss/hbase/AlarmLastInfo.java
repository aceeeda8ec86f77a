/*
 * Turns the newest t_alarm row for a terminal into an alarm entry on a last-info reply. Its static
 * family and qualifier names are shared with AlarmHistoryInfo, so changing them changes both
 * readers.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class AlarmLastInfo extends HbaseLastInfo {
	/**
	 * Column names are encoded with the platform default charset.
	 */
	public static byte[] family = "alarm".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_base = "baseinfo".getBytes();
	public static byte[] qualifier_referposition = "referposition".getBytes();
	public static byte[] qualifier_content = "content".getBytes();
	
	public AlarmLastInfo(HConnection connection) {
		super(connection);
		tablename = "t_alarm";
	}
	
	/**
	 * Returns 0 after it has either added an entry or sent its own error. It returns Hbase_Error
	 * only on an exception, and the caller then sends a generic error.
	 */
	@Override
	protected int GetLastInfo(ReqLastInfo reqinfo, Result rs, ComCenterDataBuff.GetLastInfo_ACK.Builder lastack) {
		try {
			String rowcallletter = new String(rs.getValue(family, qualifier_callLetter));
			// On a mismatch the specific error is sent here and 0 is returned. GetLastInfoThread
			// answers a nonzero code with a second, generic error message, so returning 0 keeps
			// the request to one reply.
			if(!rowcallletter.equals(reqinfo.callletter)) {
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取终端警情呼号不一致");
				return 0;
			}
			byte[] baseData = rs.getValue(family, qualifier_base);
			byte[] referposition = rs.getValue(family, qualifier_referposition);
			byte[] content = rs.getValue(family, qualifier_content);
			// The alarm builder is attached to the reply before its fields are filled.
			GBossDataBuff.AlarmInfo.Builder alarminfo = lastack.addAlarmsBuilder();
			alarminfo.setCallLetter(reqinfo.callletter);
			alarminfo.setBaseInfo(GBossDataBuff.GpsBaseInfo.parseFrom(baseData));
			// Empty or absent optional cells are left unset rather than parsed.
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
