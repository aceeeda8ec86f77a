/*
 * Builds the travel list of a history reply from t_travel rows. Each row is decoded to a
 * TravelInfo. If it has no start GPS point, the first GPS record between its start and end times
 * is fetched, merged in, and written back to t_travel so later reads find it filled. The GPS and
 * travel table handles are opened once per instance and shared by every call.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import java.io.IOException;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class TravelHistoryInfo extends HbaseHistoryInfo {
	private GpsTable gpstable = null;
	private TravelTable traveltable = null;

	public TravelHistoryInfo(HConnection connection) {
		super(connection);
		tablename = "t_travel";
		try {
			// 建立GPS表
			gpstable = new GpsTable(connection);
			// 建立行程表
			traveltable = new TravelTable(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int GetHistoryInfo(ReqHistoryInfo reqinfo, Result rs,
			ComCenterDataBuff.GetHistoryInfo_ACK.Builder historyack) {
		try {
			String rowcallletter = new String(rs.getValue(TravelLastInfo.family,
					TravelLastInfo.qualifier_callLetter));
			if (!rowcallletter.equals(reqinfo.callletter))
				return ResultCode.Hbase_Error;
			byte[] data = rs.getValue(TravelLastInfo.family,
					TravelLastInfo.qualifier_data);
			GBossDataBuff.TravelInfo travel = GBossDataBuff.TravelInfo
					.parseFrom(data);
			if (!travel.hasStartGps()) {
				try {

					// 到GPS表查询
					GBossDataBuff.GpsInfo startgps = gpstable.GetFirstGpsInfo(
							reqinfo.callletter, travel.getStartTime(),
							travel.getEndTime());
					if (startgps != null) {
						GBossDataBuff.TravelInfo.Builder builder = travel
								.toBuilder();
						// Each part is copied only when present, so a GPS record lacking one
						// leaves that field unset.
						if (startgps.hasBaseInfo())
							builder.setStartGps(startgps.getBaseInfo());
						if (startgps.hasReferPosition())
							builder.setStartReferPos(startgps
									.getReferPosition());
						travel = builder.build();

						// 写入行程表
						traveltable.WriteTravel(travel);
					}
				} catch (IOException e) {
					// Only IOException is caught here, so after a failed lookup or write-back the
					// travel is still added as it was read.
					e.printStackTrace();
				}
			}
			historyack.addTravels(travel);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}
}
