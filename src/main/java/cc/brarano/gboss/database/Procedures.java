/*
 * Runs the stored function fn_query_history_page once with fixed inputs and prints the total count
 * and each returned row. The function's result comes back as a cursor in placeholder 1, and a
 * count comes back in placeholder 7.
 */
package cc.brarano.gboss.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class Procedures {
	public static void testProcedures() throws Exception {
		String sql = "{? = call fn_query_history_page(?, ?, ?, ?, ?, ?)}";
		Connection con = null;
		CallableStatement cst = null;
		ResultSet rs = null;
		
		// When parsing, the two-letter month field still accepts the single-digit month used in
		// the strings below.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Timestamp startTime = new Timestamp(sdf.parse("2014-6-12 00:00:00").getTime());
		Timestamp endTime = new Timestamp(sdf.parse("2014-6-15 23:59:59").getTime());
		
		try {
			con = DBUtil.getConnection();
			cst = con.prepareCall(sql);
			// Registering the return slot as an Oracle CURSOR is what lets getObject(1) be cast to
			// a ResultSet after execute.
			cst.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);

			cst.setString(2, "13900001111");
			cst.setTimestamp(3, startTime);
			cst.setTimestamp(4, endTime);
			cst.setInt(5, 0);
			cst.setInt(6, 20);
			cst.registerOutParameter(7, java.sql.Types.NUMERIC);

			cst.execute();
			//以下获取游标资源
			rs = (ResultSet) cst.getObject(1);
			// The count is read from its own out-parameter, separately from the cursor rows.
			int count = cst.getInt(7);
			System.out.println("total-count:" + count);
			while (rs.next()) {
				String numberPlate = rs.getString(2);
				// The plate is read by column position but the coordinates by column label, so
				// both the cursor's column order and its labels matter.
				double lon = rs.getDouble("lon");
				double lat = rs.getDouble("lat");
				System.out.println("numberPlate:" + numberPlate + ", lon:" + lon + ", lat:" + lat);
			}
		} finally {
			// Any of rs, cst or con may still be null here if an earlier step threw.
			DBUtil.closeDB(rs, cst, con);
		}
	}
}
