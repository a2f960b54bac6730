package de.cyletix.wms.hanaproxy;

/**
 * Runs the proxy server, logging any failure and exiting with status 1.
 */
public class Main {
	public static void main(String[] args) {
		try {
			new Server().start();
		} catch (Exception e) {
			Log.write("HANA Proxy stopped with exception: " + e);
			System.exit(1);
		}
	}
}
