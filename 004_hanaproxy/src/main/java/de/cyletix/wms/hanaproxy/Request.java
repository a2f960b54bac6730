package de.cyletix.wms.hanaproxy;

import java.util.List;

/**
 * Gson target for one client message: login, schema, SQL text and positional parameters.
 */
class Request {
	String host;
	String port;
	String user;
	String password;
	String schema;
	String query;
	List<Object> parameters;
}
