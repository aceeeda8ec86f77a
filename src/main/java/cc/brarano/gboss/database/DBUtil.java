package cc.brarano.gboss.database;

import cc.brarano.lib.util.SystemConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Connections come from db_url, db_user and db_password in system.properties (a JVM system
 * property of the same name overrides each). The close methods pass over nulls and print errors.
 */
public class DBUtil
{
	public static Connection openConnection() throws SQLException
	{
		return DriverManager.getConnection(SystemConfig.getSystemProperties("db_url"),
				SystemConfig.getSystemProperties("db_user"), SystemConfig.getSystemProperties("db_password"));
	}

	public static Connection getConnection() throws SQLException
	{
		return openConnection();
	}

	public static void closeDB(ResultSet rs, PreparedStatement pst, Connection con)
	{
		closeDB(rs, pst);
		closeDB(null, con);
	}

	public static void closeDB(ResultSet rs, PreparedStatement pst)
	{
		try
		{
			if (rs != null) rs.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		closeDB(pst, null);
	}

	public static void closeDB(PreparedStatement pst, Connection con)
	{
		try
		{
			if (pst != null) pst.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		try
		{
			if (con != null) con.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
