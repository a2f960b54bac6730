/*
 * Query result as column labels and a list of rows, each row held as an Object array.
 */
package de.cyletix.wms.hanaproxy;

import java.util.List;

@SuppressWarnings("unused")
class ResultSet {
	int columnCount;
	String[] columnLabels;
	List<Object[]> rows;
}
