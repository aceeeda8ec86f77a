package cc.brarano.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A stand-in for the Oracle JDBC driver, for tests and examples only. It hands every call on to
 * PostgreSQL's driver (PgJDBC) and takes URLs like jdbc:oraclestub:postgresql://127.0.0.1:5432/comcenter.
 * Its connections have autocommit off, which PgJDBC needs to hand out a function's cursor. It takes
 * the two Oracle usages of Procedures.testProcedures that PgJDBC refuses: an out parameter
 * registered as oracle.jdbc.OracleTypes.CURSOR (-10) is registered as Types.REF_CURSOR, and getInt
 * on an out parameter registered as NUMERIC reads it as a BigDecimal.
 */
public class OracleStubDriver implements Driver {
	private static final String PREFIX = "jdbc:oraclestub:";
	private static final int ORACLE_CURSOR = -10;

	static {
		try {
			DriverManager.registerDriver(new OracleStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection con = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
		con.setAutoCommit(false);
		return (Connection) wrap(Connection.class, con);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private static Object wrap(Class<?> type, Object target) {
		return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] { type },
				new Handler(target));
	}

	/**
	 * Passes each call to the PgJDBC object; statements from prepareCall come back wrapped too.
	 */
	private static class Handler implements InvocationHandler {
		private final Object target;
		private final Set<Integer> numericOuts = new HashSet<Integer>();

		Handler(Object target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("registerOutParameter") && args[0] instanceof Integer && args[1] instanceof Integer) {
				if ((Integer) args[1] == ORACLE_CURSOR) {
					args[1] = Types.REF_CURSOR;
				} else if ((Integer) args[1] == Types.NUMERIC) {
					numericOuts.add((Integer) args[0]);
				}
			}
			if (name.equals("getInt") && args[0] instanceof Integer && numericOuts.contains(args[0])) {
				BigDecimal value = ((CallableStatement) target).getBigDecimal((Integer) args[0]);
				return value == null ? 0 : value.intValue();
			}
			Object ret;
			try {
				ret = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (name.equals("prepareCall")) {
				return wrap(CallableStatement.class, ret);
			}
			return ret;
		}
	}
}
