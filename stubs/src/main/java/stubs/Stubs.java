package stubs;

import org.h2.tools.Server;

/**
 * Starts the stand-ins: an H2 TCP server for SAP HANA on port HANA_STUB_PORT (30015), whose databases the
 * first login creates, and the TDS server for MS SQL Server on port MSSQL_STUB_PORT (1433).
 */
public class Stubs {
	public static void main(String[] args) throws Exception {
		Server.createTcpServer("-tcpPort", port("HANA_STUB_PORT", "30015"), "-ifNotExists").start();
		TdsServer.listen(Integer.parseInt(port("MSSQL_STUB_PORT", "1433")));
	}

	private static String port(String name, String defaultPort) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? defaultPort : value;
	}
}
