/*
 * Prints messages to standard error, prefixed with the calling thread's id.
 */
package de.cyletix.wms.hanaproxy;

public class Log {
	
	static synchronized void write(String message) {
		long thread = Thread.currentThread().getId();
		System.err.println("Thread " + thread + ": " + message);
	}
}
