package de.cyletix.wms.hanaproxy;

class Log {
	/**
	 * Writes a message prefixed with the current thread id to standard error.
	 */
	static synchronized void write(String message) {
		long thread = Thread.currentThread().getId();
		System.err.println("Thread " + thread + ": " + message);
	}
}
