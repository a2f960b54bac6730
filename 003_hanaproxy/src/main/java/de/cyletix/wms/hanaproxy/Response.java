/*
 * Reply that Server writes back as JSON: the echoed request, a success flag, then query rows or
 * the exception text.
 */
package de.cyletix.wms.hanaproxy;

@SuppressWarnings("unused")
class Response {
	Request request;
	boolean success;
	ResultSet resultSet;
	String errorMessage;
}
