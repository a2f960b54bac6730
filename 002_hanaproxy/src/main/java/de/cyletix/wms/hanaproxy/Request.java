package de.cyletix.wms.hanaproxy;

import java.util.List;

class Request {
	boolean mssql; // if true: MS SQL Server; if false: SAP HANA
	String host;
	String port;
	String user;
	String password;
	String schema;
	String query;
	List<Object> parameters;
}
