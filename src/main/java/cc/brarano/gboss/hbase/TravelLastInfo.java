/*
 * Reads the latest t_travel row and adds its TravelInfo to the last-info reply. Its static column
 * names are also used by TravelHistoryInfo and TravelTable. A travel without a start GPS point is
 * completed from the first GPS record in its time span and written back before it is returned.
 * Unlike TravelHistoryInfo, this opens the GPS and travel tables anew on each call.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class TravelLastInfo extends HbaseLastInfo {
	public static byte[] family = "travel".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_data = "data".getBytes();

	public TravelLastInfo(HConnection connection) {
		super(connection);
		tablename = "t_travel";
	}

	@Override
	protected int GetLastInfo(ReqLastInfo reqinfo, Result rs,
			ComCenterDataBuff.GetLastInfo_ACK.Builder lastack) {

		try {
			String rowcallletter = new String(rs.getValue(family,
					qualifier_callLetter));
			if (!rowcallletter.equals(reqinfo.callletter)) {
				// 错误信息
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取最后行程呼号不一致");
				// A mismatch is reported through ResponseErrorMsg and returns 0 with no travel
				// added.
				return 0;
			}
			byte[] data = rs.getValue(family, qualifier_data);
			GBossDataBuff.TravelInfo travel = GBossDataBuff.TravelInfo
					.parseFrom(data);
			if (!travel.hasStartGps()) {
				try {
					// 到GPS表查询
					GpsTable gpstable = new GpsTable(connection);
					GBossDataBuff.GpsInfo startgps = gpstable.GetFirstGpsInfo(
							reqinfo.callletter, travel.getStartTime(),
							travel.getEndTime());
					if (startgps != null) {
						GBossDataBuff.TravelInfo.Builder builder = travel
								.toBuilder();
						if (startgps.hasBaseInfo())
							builder.setStartGps(startgps.getBaseInfo());
						if (startgps.hasReferPosition())
							builder.setStartReferPos(startgps
									.getReferPosition());
						travel = builder.build();

						// 写入行程表
						TravelTable traveltable = new TravelTable(connection);
						traveltable.WriteTravel(travel);
						traveltable = null;

					}
					gpstable = null;
				} catch (Exception e) {
					// Any failure during back-fill, including opening either table, is only
					// printed, and the travel is still added as read.
					e.printStackTrace();
				}

			}
			lastack.addTravels(travel);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
