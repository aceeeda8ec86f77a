/*
 * Turns one HBase row from table t_history, family gps, into a GPS entry of a last-info ACK.
 * GetLastInfo checks that the row's call letter matches the request, decodes the base info,
 * borrows the newest OBD record through OBDTable when the base info has none, and copies the
 * optional reference position and raw content.
 */
package cc.brarano.gboss.hbase;

import cc.brarano.gboss.comcenter.buff.ComCenterDataBuff;
import cc.brarano.gboss.comcenter.buff.GBossDataBuff;
import cc.brarano.gboss.comcenter.buff.ResultCode;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.Result;

public class GpsLastInfo extends HbaseLastInfo
{
	public static byte[] family = "gps".getBytes();
	public static byte[] qualifier_callLetter = "callletter".getBytes();
	public static byte[] qualifier_base = "baseinfo".getBytes();
	public static byte[] qualifier_referposition = "referposition".getBytes();
	public static byte[] qualifier_content = "content".getBytes();

	public GpsLastInfo(HConnection connection)
	{
		super(connection);
		tablename = "t_history";
	}

	@Override
	protected int GetLastInfo(ReqLastInfo reqinfo, Result rs, ComCenterDataBuff.GetLastInfo_ACK.Builder lastack)
	{
		try
		{
			// A row without the call-letter cell makes new String throw, and the outer catch
			// returns Hbase_Error; on a mismatch the error ACK is sent here and 0 is returned.
			String callletter = new String(rs.getValue(family, qualifier_callLetter));
			if (!callletter.equals(reqinfo.callletter))
			{
				ResponseErrorMsg(reqinfo, ResultCode.Hbase_Error, "取最后位置呼号不一致");
				return 0;
			}
			byte[] baseData = rs.getValue(family, qualifier_base);
			byte[] referposition = rs.getValue(family, qualifier_referposition);
			byte[] content = rs.getValue(family, qualifier_content);
			// The entry is attached to lastack before any parsing, so if a parse below throws, the
			// ACK keeps a GPS entry holding only the call letter.
			GBossDataBuff.GpsInfo.Builder gpsinfo = lastack.addGpsesBuilder();
			gpsinfo.setCallLetter(reqinfo.callletter);
			GBossDataBuff.GpsBaseInfo baseinfo = GBossDataBuff.GpsBaseInfo.parseFrom(baseData);
			if (!baseinfo.hasObdInfo())
			{
				//如果没有obdinfo，从obd表里取
				try
				{
					OBDTable obdtable = new OBDTable(connection);
					GBossDataBuff.OBDInfo obdinfo = obdtable.GetLastOBDInfo(reqinfo.callletter);
					if (obdinfo != null)
					{
						GBossDataBuff.GpsBaseInfo.Builder builder = baseinfo.toBuilder();
						builder.setObdInfo(obdinfo);
						baseinfo = builder.build();
					}
				}
				catch (Exception e)
				{
					// An OBD lookup failure is only logged; the GPS entry is still filled, without
					// OBD data.
					e.printStackTrace();
				}
			}
			gpsinfo.setBaseInfo(baseinfo);
			if (referposition != null && referposition.length > 0)
			{
				GBossDataBuff.GpsReferPosition referpos = GBossDataBuff.GpsReferPosition.parseFrom(referposition);
				gpsinfo.setReferPosition(referpos);
			}
			if (content != null && content.length > 0)
			{
				gpsinfo.setContent(ByteString.copyFrom(content));
			}
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ResultCode.Hbase_Error;
		}
	}



}
