/*
 * Inserts four t_history rows for one call letter, three inside a time window and one just past
 * its end, and counts the window directly in SQL. It then sets db_url to the jdbc:oraclestub: form
 * of the same database and runs Procedures.testProcedures with System.out captured. The test
 * checks the printed total against the SQL count and checks the order of the plates. The finally
 * block restores stdout and db_url and deletes the P5TEST rows even when an assertion fails.
 */
package cc.brarano.gboss.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

/** Procedures.testProcedures reads a page of t_history through fn_query_history_page on the Oracle stand-in. */
public class ProceduresTest {
	private static final String PG = "jdbc:postgresql://127.0.0.1:5432/comcenter";

	@Test
	public void pageAndTotalOfTheWindow() throws Exception {
		// Each entry is plate:timestamp, split with limit 2 so the colons inside the time stay in
		// the timestamp part.
		String[] rows = { "P5TEST1:2014-06-12 00:00:00", "P5TEST2:2014-06-15 23:59:58", "P5TEST3:2014-06-15 23:59:59", "P5TESTOUT:2014-06-16 00:00:00" };
		// A null value means the property was absent, so the finally block clears it instead of
		// setting it.
		String saved = System.getProperty("db_url");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (Connection con = DriverManager.getConnection(PG, "comcenter", "comcenter")) {
			try {
				PreparedStatement pst = con.prepareStatement("INSERT INTO t_history (callletter, numberplate, gpstime, lon, lat) VALUES ('13900001111', ?, ?, 116.5, 39.9)");
				for (String row : rows) {
					pst.setString(1, row.split(":", 2)[0]);
					pst.setTimestamp(2, Timestamp.valueOf(row.split(":", 2)[1]));
					pst.executeUpdate();
				}
				// BETWEEN includes both ends, so the row at the window's end counts and the
				// P5TESTOUT row does not, which gives 3.
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t_history WHERE callletter = '13900001111'"
						+ " AND gpstime BETWEEN '2014-06-12 00:00:00' AND '2014-06-15 23:59:59'");
				rs.next();
				System.setProperty("db_url", "jdbc:oraclestub:postgresql://127.0.0.1:5432/comcenter");
				// Autoflush makes every println reach buf before buf is read.
				System.setOut(new PrintStream(buf, true));
				Procedures.testProcedures();
				System.setOut(out);
				String printed = buf.toString();
				// The trailing newline stops a total of 3 from matching a printed 30.
				assertTrue(printed, printed.contains("total-count:" + rs.getInt(1) + "\n"));
				// newest first, the window's ends included, the row after it left out
				int i3 = printed.indexOf("numberPlate:P5TEST3, lon:116.5, lat:39.9"), i2 = printed.indexOf("numberPlate:P5TEST2,"), i1 = printed.indexOf("numberPlate:P5TEST1,");
				// Requiring i3 >= 0 with strict ordering also proves that i2 and i1 were found.
				assertTrue(printed, i3 >= 0 && i3 < i2 && i2 < i1);
				assertFalse(printed, printed.contains("P5TESTOUT"));
			} finally {
				System.setOut(out);
				if (saved == null) System.clearProperty("db_url"); else System.setProperty("db_url", saved);
				con.createStatement().executeUpdate("DELETE FROM t_history WHERE numberplate LIKE 'P5TEST%'");
			}
		}
	}
}
