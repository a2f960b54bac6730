/*
 * Runs one SQL statement on a caller's connection and copies its outcome into the proxy's
 * ResultSet type: the column count, the labels, and each row as an Object array in column order.
 * CLOB values are read out as strings. A null return tells the caller there are no rows to answer.
 */
package de.cyletix.wms.hanaproxy;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class Processor {
	/**
	 * Executes the query with its parameters, bound in order. Answers its result set,
	 * or null for a statement that has none.
	 */
	ResultSet query(Connection connection, String query, List<Object> parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				// JDBC placeholders count from 1, so list entry i binds placeholder i + 1; a null
				// list binds nothing.
				statement.setObject(i + 1, parameters.get(i));
			}
		}
		// execute gives false when the first result is an update count or nothing, as for CREATE
		// or INSERT.
		if (!statement.execute()) {
			return null;
		}
		java.sql.ResultSet rows = statement.getResultSet();
		ResultSetMetaData metaData = rows.getMetaData();
		ResultSet resultSet = new ResultSet();
		resultSet.columnCount = metaData.getColumnCount();
		resultSet.columnLabels = new String[resultSet.columnCount];
		for (int i = 0; i < resultSet.columnCount; i++) {
			resultSet.columnLabels[i] = metaData.getColumnLabel(i + 1);
		}
		resultSet.rows = new ArrayList<>();
		while (rows.next()) {
			Object[] row = new Object[resultSet.columnCount];
			for (int i = 0; i < row.length; i++) {
				row[i] = rows.getObject(i + 1);
				if (row[i] instanceof Clob) {
					Clob clob = (Clob) row[i];
					// getSubString counts from 1, so this reads the whole text into the row.
					row[i] = clob.getSubString(1, (int) clob.length());
				}
			}
			resultSet.rows.add(row);
		}
		return resultSet;
	}
}
