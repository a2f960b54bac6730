package stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for SAP HANA's JDBC driver: takes jdbc:sap://host:port and hands the connection, with its user and
 * password, on to the H2 server that stands in for SAP HANA at that host and port (see Stubs). Its in-memory
 * database is created by the first login and kept while the server runs.
 */
public class HanaDriver implements Driver {
	private static final String PREFIX = "jdbc:sap:";

	static {
		try {
			DriverManager.registerDriver(new HanaDriver());
		} catch(SQLException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if(!acceptsURL(url)) {
			return null;
		}
		return org.h2.Driver.load().connect(
				"jdbc:h2:tcp:" + url.substring(PREFIX.length()) + "/mem:hana;DB_CLOSE_DELAY=-1", info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
