/*
 * Runs a TCP server that answers each client with one database round trip. Each accepted socket is
 * handled on a pooled thread, where handleClient reads a JSON request ended by U+0004 or by end of
 * stream and validates it. handleRequest then runs the query as a prepared statement on SAP HANA
 * or SQL Server. The reply is one JSON object holding a resultSet, a success flag or an
 * errorMessage, followed by a newline. Open JDBC connections are shared across clients in a map
 * guarded by its own lock, and the shared date formatter is locked the same way.
 */
package de.cyletix.wms.hanaproxy;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.jtds.jdbc.JtdsConnection;

public class Main {
	private static final int DEFAULT_PORT = 30075;
	private static final Gson gson = new Gson();
	/**
	 * Shared by all client threads and read or written only inside synchronized(connections), so
	 * it holds at most one connection per distinct ConnectionInfo.
	 */
	private static final Map<ConnectionInfo, Connection> connections = new HashMap<>();
	/**
	 * True only when the variable is "true" in any case; an unset variable gives null, which
	 * parses to false.
	 */
	private static final boolean logRequests = Boolean.parseBoolean(System.getenv("HANA_PROXY_LOG_REQUESTS"));

	public static void main(String[] args) {
		try {
			start();
		} catch(Exception exception) {
			// Any failure of start, such as the port already being bound, ends the process with
			// status 1.
			Log.write("HANA Proxy stopped with exception: " + exception);
			System.exit(1);
		}
	}

	private static int getPort() {
		String val = System.getenv("HANA_PROXY_PORT");
		if(val != null && !val.isEmpty()) {
			// A non-numeric value throws NumberFormatException, which reaches main and stops the
			// server; an unset or empty value falls back to 30075.
			return Integer.parseInt(val);
		}
		return DEFAULT_PORT;
	}

	private static void start() throws IOException {
		if(logRequests) {
			Log.write("WARNING: Request logging enabled. Passwords will be logged!");
		}
		int port = getPort();
		Log.write("Starting on port " + port);
		try(ServerSocket serverSocket = new ServerSocket(port)) {
			// The cached pool starts threads as needed, so clients are served concurrently.
			ExecutorService executor = Executors.newCachedThreadPool();
			//noinspection InfiniteLoopStatement
			while(true) {
				Log.write("Waiting for client connection");
				// Blocks until a client connects; the loop ends only through an exception, which
				// also closes the server socket.
				final Socket socket = serverSocket.accept();
				Log.write("Client connected: " + socket.getInetAddress());
				executor.execute(new Runnable() {
					@Override
					public void run() {
						handleClient(socket);
					}
				});
			}
		}
	}

	private static void handleClient(Socket socket) {
		try(
				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();
				Reader reader = new BufferedReader(
						new InputStreamReader(inputStream, StandardCharsets.UTF_8));
				JsonWriter writer = new JsonWriter(
						new BufferedWriter(
								new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)))) {
			// fixed communication timeout of 9s
			socket.setSoTimeout(9000);
			Log.write("Reading request");
			// Blocks until the end marker or end of stream arrives; a silent client hits the 9 s
			// timeout and lands in the outer catch.
			String message = readMessage(reader);
			if(logRequests) {
				Log.write("Request received: " + message);
			}
			Log.write("Parsing request");
			// Malformed JSON throws and is only logged, so the client gets no reply; an empty
			// message parses to null and is rejected below.
			Request request = gson.fromJson(message, Request.class);
			if(invalidRequest(request)) {
				Log.write("Invalid request; sending error message");
				sendErrorMessage("Invalid request.", writer);
			} else if(invalidSchema(request.schema)) {
				Log.write("Invalid schema; sending error message");
				sendErrorMessage("Invalid schema: " + request.schema, writer);
			} else {
				Log.write("Executing request");
				try {
					handleRequest(request, writer);
				} catch(SQLException exception) {
					Log.write(exception.toString());
					Log.write("Sending error message");
					sendErrorMessage(exception.toString(), writer);
				}
			}
			// The JSON must be flushed first, because the newline goes straight to the raw stream
			// and would otherwise come before the buffered reply.
			writer.flush();
			outputStream.write('\n');
			outputStream.flush();
			Log.write("Done");
		} catch(Exception exception) {
			Log.write("Exception while handling client: " + exception);
		}
	}

	private static void handleRequest(Request request, JsonWriter writer)
			throws IOException, SQLException {
		Log.write("Getting database connection");
		// The connection stays open in the cache after this request; only the statement is closed.
		Connection connection = getConnection(request);
		Log.write("Preparing statement");
		try(PreparedStatement statement = prepareStatement(connection, request)) {
			Log.write("Executing statement");
			// True means the first result is a ResultSet; updates and DDL produce only the success
			// object.
			if(statement.execute()) {
				Log.write("Sending results");
				sendResultSet(statement.getResultSet(), writer);
			} else {
				Log.write("Sending success message");
				sendSuccess(writer);
			}
		}
	}

	private static Connection getConnection(Request request) throws SQLException {
		ConnectionInfo ci = new ConnectionInfo(request);
		// Lookup and connect happen under one lock, so two clients with equal details never open
		// duplicate connections, but other clients wait while one connects.
		synchronized(connections) {
			Connection c = connections.get(ci);
			if(c != null && checkConnection(c)) {
				Log.write("Using cached connection");
				return c;
			} else {
				Log.write("Getting fresh connection");
				Connection fresh = request.mssql ? mssqlConnection(ci) : hanaConnection(ci);
				connections.put(ci, fresh);
				return fresh;
			}
		}
	}

	private static boolean checkConnection(Connection c) throws SQLException {
		if(c instanceof JtdsConnection) {
			// jTDS connections are only checked for being closed.
			return !c.isClosed();
		}
		// Validity check with a timeout of 5 seconds.
		return c.isValid(5);
	}

	private static Connection mssqlConnection(ConnectionInfo ci) throws SQLException {
		Driver driver = new net.sourceforge.jtds.jdbc.Driver();
		// The schema becomes the database segment of the jTDS URL, after host and port.
		String url = String.format("jdbc:jtds:sqlserver://%s:%s/%s", ci.host, ci.port, ci.schema);
		Properties props = new Properties();
		props.setProperty("appName", "ExampleApp");
		props.setProperty("user", ci.user);
		props.setProperty("password", ci.pass);
		props.setProperty("loginTimeout", "15");
		props.setProperty("socketTimeout", "15");
		return driver.connect(url, props);
	}

	private static Connection hanaConnection(ConnectionInfo ci) throws SQLException {
		// The HANA URL carries no schema, so the schema is set by a statement right after
		// connecting.
		String url = String.format("jdbc:sap://%s:%s", ci.host, ci.port);
		Connection c = DriverManager.getConnection(url, ci.user, ci.pass);
		Log.write("Setting schema: " + ci.schema);
		try(Statement statement = c.createStatement()) {
			// Quoted so the identifier keeps its case; invalidSchema has already limited it to
			// letters, digits and underscores.
			statement.execute("SET SCHEMA \"" + ci.schema + "\"");
		} catch(SQLException exception) {
			// Closes the new connection before rethrowing, so a failed schema switch leaves
			// nothing open.
			c.close();
			throw exception;
		}
		return c;
	}

	private static PreparedStatement prepareStatement(Connection c, Request request)
			throws SQLException {
		PreparedStatement ps = c.prepareStatement(request.query);
		if(request.parameters != null) {
			// JDBC parameter indexes start at 1, and Gson turns JSON numbers in the list into
			// Double values, so 5 is bound as 5.0.
			int i = 1;
			for(Object parameter : request.parameters) {
				ps.setObject(i, parameter);
				i++;
			}
		}
		return ps;
	}

	private static void sendResultSet(ResultSet resultSet, JsonWriter writer)
			throws IOException, SQLException {
		// Labels are read first so every row can be written by position, for example
		// {"resultSet":{"columnCount":1,"columnLabels":["N"],"rows":[[7]]}}.
		String[] columns = getColumns(resultSet);
		writer.beginObject();
		writer.name("resultSet").beginObject();
			writer.name("columnCount").value(columns.length);
			writer.name("columnLabels").beginArray();
				for(String column : columns) {
					writer.value(column);
				}
			writer.endArray();
			writer.name("rows").beginArray();
				try {
					while(resultSet.next()) {
						sendRow(columns, resultSet, writer);
					}
				} catch(SQLException exception) {
					// Wrapped as IOException, so it bypasses the SQL handler in handleClient, and
					// the half-written JSON is abandoned without a closing newline.
					throw new IOException(exception);
				}
			writer.endArray();
		writer.endObject();
		writer.endObject();
	}

	private static String[] getColumns(ResultSet resultSet) throws SQLException {
		ResultSetMetaData md = resultSet.getMetaData();
		int cc = md.getColumnCount();
		String[] columns = new String[cc];
		for(int i = 0; i < cc; i++) {
			columns[i] = md.getColumnLabel(i + 1);
		}
		return columns;
	}

	/**
	 * Minute precision: seconds and fractions of any date or timestamp value are dropped.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.US);

	private static void sendRow(String[] columns, ResultSet resultSet, JsonWriter writer)
			throws SQLException, IOException {
		writer.beginArray();
		for(int i = 1; i <= columns.length; i++) {
			Object x = resultSet.getObject(i);
			if(x == null) {
				writer.nullValue();
			} else if(x instanceof String) {
				writer.value((String) x);
			} else if(x instanceof Integer || x instanceof Long || x instanceof Short ||
					x instanceof Byte) {
				// All integral types are widened to long.
				writer.value(((Number) x).longValue());
			} else if(x instanceof Double) {
				writer.value(((Double) x).doubleValue());
			} else if(x instanceof Float) {
				writer.value(((Float) x).floatValue());
			} else if(x instanceof Number) {
				// Remaining numbers, such as BigDecimal, are written through their own string
				// form.
				writer.value((Number) x);
			} else if(x instanceof Boolean) {
				writer.value(((Boolean) x).booleanValue());
			} else if(x instanceof Date) {
				String formatted;
				// SimpleDateFormat is not thread-safe and is shared by all client threads
				synchronized(dateFormat) {
					formatted = dateFormat.format((Date) x);
				}
				writer.value(formatted);
			} else if(x instanceof Clob) {
				Clob clob = (Clob) x;
				// Reads the whole CLOB; positions start at 1 and the length is cast to int.
				writer.value(clob.getSubString(1, (int) clob.length()));
			} else {
				String columnLabel = columns[i - 1];
				// An unsupported type aborts the reply mid-array with an IOException.
				throw columnTypeException(columnLabel, x);
			}
		}
		writer.endArray();
	}

	private static void sendSuccess(JsonWriter writer) throws IOException {
		writer.beginObject().name("success").value(true).endObject();
	}

	private static void sendErrorMessage(String message, JsonWriter writer) throws IOException {
		writer.beginObject().name("errorMessage").value(message).endObject();
	}

	/**
	 * Reads a string from the reader until the end-of-message marker
	 * (U+0004 ASCII "end of transmission") or the end of the stream.
	 * <p>
	 * The string is returned without end of message marker, if present.
	 */
	private static String readMessage(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8192];
		while(true) {
			int count = reader.read(buffer);
			if(count == -1) {
				break;
			} else if(count == 0) {
				continue;
			}
			// The marker is seen only as the last character of a read; a 9-character read ending
			// in U+0004 appends 8 characters and stops.
			if(buffer[count - 1] == 0x0004) {
				builder.append(buffer, 0, count - 1);
				break;
			}
			builder.append(buffer, 0, count);
		}
		return builder.toString();
	}

	private static boolean invalidRequest(Request request) {
		// User, password, schema and query must be non-empty; host, port and parameters are not
		// checked here.
		return request == null || request.user == null || request.user.isEmpty() ||
			request.password == null || request.password.isEmpty() ||
			request.schema == null || request.schema.isEmpty() ||
			request.query == null || request.query.isEmpty();
	}

	private static boolean invalidSchema(String schema) {
		// \A and \z anchor the whole string, so APP_1 passes while 1APP and my-schema fail.
		return !schema.matches("\\A[a-zA-Z_][a-zA-Z0-9_]*\\z");
	}

	private static IOException columnTypeException(String columnLabel, Object value) {
		// The message includes the value's toString and its runtime class.
		return new IOException(String.format(Locale.US,
				"Column '%s' returned value <%s> of unsupported type: %s",
				columnLabel, value, value.getClass()));
	}
}
