/*
 * Runs a TCP server that takes one JSON request per socket, runs its SQL against SAP HANA over
 * JDBC, and replies with one JSON object. The accept loop hands each socket to a fixed pool of
 * worker threads. Each worker reads text until end of stream or a trailing EOT, parses it with
 * Gson, validates it, and writes an errorMessage object, a bare success object, or a resultSet of
 * column labels and rows. Connections are cached in a shared map keyed by the full login, locked
 * on the map itself, and reused while they still report valid.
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Main {

	private static final int SERVER_PORT = 30075;
	private static final int THREAD_COUNT = 24;

	private static final Gson gson = new Gson();
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	/**
	 * Shared by all worker threads, so every read and write happens inside synchronized
	 * (connections) in getConnection.
	 */
	private static final Map<ConnectionInfo, Connection> connections = new HashMap<>();

	public static void main(String[] args) {
		try {
			start();
		} catch (IOException exception) {
			Log.write("HANA Proxy stopped with exception: " + exception);
			System.exit(1);
		}
	}

	private static void start() throws IOException {
		Log.write("Starting on port " + SERVER_PORT + " with " + THREAD_COUNT + " threads.");

		ServerSocket serverSocket = new ServerSocket(SERVER_PORT);
		// A fixed pool has an unbounded queue, so the 25th concurrent client is accepted but waits
		// until a worker is free.
		Executor executor = Executors.newFixedThreadPool(THREAD_COUNT);

		// Never ends normally; only an IOException from accept or bind reaches main and exits the
		// process.
		while (true) {
			Log.write("Waiting for client connection");
			Socket socket = serverSocket.accept();
			Log.write("Client connected: " + socket.getInetAddress());

			executor.execute(new Runnable() {
				@Override
				public void run() {
					handleClient(socket);
				}
			});
		}
	}

	private static void handleClient(Socket socket) {
		// Closing a socket's stream also closes the socket, so leaving this block ends the client
		// connection.
		try (
				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();
				Reader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
				Reader bufferedReader = new BufferedReader(inputReader);
				Writer outputWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
				Writer bufferedWriter = new BufferedWriter(outputWriter);
				JsonWriter writer = new JsonWriter(bufferedWriter)
		) {
			// A read that blocks longer than 9 seconds throws SocketTimeoutException, which the
			// outer catch only logs.
			socket.setSoTimeout(9000);

			Log.write("Reading request");
			String message = readMessage(bufferedReader);
			// The raw request carries the database password, so only its size is logged
			Log.write("Request received: " + message.length() + " characters");

			Log.write("Parsing request");
			// Gson returns null for empty input, which invalidRequest rejects; malformed JSON
			// throws and goes to the outer catch with no reply.
			Request request = gson.fromJson(message, Request.class);
			if (invalidRequest(request)) {
				Log.write("Invalid request; sending error message");
				sendErrorMessage("Invalid request.", writer);
			} else if (invalidSchema(request.schema)) {
				Log.write("Invalid schema; sending error message");
				sendErrorMessage("Invalid schema: " + request.schema, writer);
			} else {
				Log.write("Executing request");
				try {
					handleRequest(request, writer);
				} catch (SQLException exception) {
					Log.write(exception.toString());
					Log.write("Sending error message");
					sendErrorMessage(exception.toString(), writer);
				}
			}

			// Pushes the buffered reply onto the socket before "Done" is logged.
			writer.flush();
			Log.write("Done");
		} catch (Exception exception) {
			Log.write("Exception while handling client: " + exception);
		}
	}

	private static void handleRequest(Request request, JsonWriter w) throws IOException, SQLException {
		Log.write("Getting database connection");
		// The connection is not closed here; it stays in the cache for later requests with the
		// same login.
		Connection connection = getConnection(request);

		Log.write("Preparing statement");
		try (PreparedStatement statement = prepareStatement(connection, request)) {
			Log.write("Executing statement");
			// execute returns true only when the first result is a ResultSet; updates and DDL get
			// a plain success without a row count.
			if (statement.execute()) {
				Log.write("Sending results");
				sendResultSet(statement.getResultSet(), w);
			} else {
				Log.write("Sending success message");
				sendEmptySuccess(w);
			}
		}
	}

	private static Connection getConnection(Request request) throws SQLException {
		ConnectionInfo ci = new ConnectionInfo(request);
		synchronized (connections) {
			Connection cached = connections.get(ci);
			// isValid waits up to 5 seconds. The map lock is held throughout, so other workers
			// block while a fresh connection is opened.
			if (cached != null && cached.isValid(5)) {
				Log.write("Using cached connection");
				return cached;
			} else {
				Log.write("Getting fresh connection");
				String url = String.format("jdbc:sap://%s:%s", ci.host, ci.port);
				Connection fresh = DriverManager.getConnection(url, ci.user, ci.pass);

				Log.write("Setting schema: " + ci.schema);
				try (Statement statement = fresh.createStatement()) {
					// Double quotes keep the schema name's case. On failure the new connection is
					// closed and nothing is cached.
					statement.execute("SET SCHEMA \"" + ci.schema + "\"");
				} catch (SQLException exception) {
					fresh.close();
					throw exception;
				}

				// Replaces any stale entry for the same login.
				connections.put(ci, fresh);
				return fresh;
			}
		}
	}

	private static PreparedStatement prepareStatement(Connection connection, Request request) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(request.query);
		if (request.parameters != null) {
			// JDBC parameter indexes start at 1 and follow list order; Gson reads JSON numbers
			// into a List<Object> as Double.
			int i = 1;
			for (Object parameter : request.parameters) {
				statement.setObject(i, parameter);
				i++;
			}
		}
		return statement;
	}

	/**
	 * Example reply:
	 * {"success":true,"resultSet":{"columnCount":1,"columnLabels":["A"],"rows":[[1]]}}.
	 */
	private static void sendResultSet(ResultSet resultSet, JsonWriter w) throws IOException, SQLException {
		String[] columns = getColumns(resultSet);

		w.beginObject();
		w.name("success").value(true);
		w.name("resultSet").beginObject();
		{
			w.name("columnCount").value(columns.length);
			w.name("columnLabels").beginArray();
			for (String column : columns) {
				w.value(column);
			}
			w.endArray();

			w.name("rows").beginArray();
			try {
				while (resultSet.next()) {
					sendRow(columns, resultSet, w);
				}
			} catch (SQLException exception) {
				// Wrapping in IOException means a failure while iterating skips the SQLException
				// handler, so the client gets no errorMessage.
				throw new IOException(exception);
			}
			w.endArray();
		}
		w.endObject();
		w.endObject();
	}

	private static String[] getColumns(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();

		int columnCount = metaData.getColumnCount();
		String[] columns = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// Metadata columns are numbered from 1, the array from 0.
			columns[i] = metaData.getColumnLabel(i + 1);
		}

		return columns;
	}

	private static void sendRow(String[] columns, ResultSet resultSet, JsonWriter w) throws SQLException, IOException {
		w.beginArray();
		for (int i = 1; i <= columns.length; i++) {
			Object value = resultSet.getObject(i);
			if (value instanceof String) {
				w.value((String)value);
			} else if (value instanceof Number) {
				w.value((Number)value);
			} else if (value instanceof Boolean) {
				w.value((Boolean)value);
			} else if (value instanceof Date) {
				String formatted;
				// SimpleDateFormat is not thread-safe and is shared by all client threads
				synchronized (dateFormat) {
					formatted = dateFormat.format((Date)value);
				}
				w.value(formatted);
			} else if (value instanceof Clob) {
				Clob clob = (Clob)value;
				// Clob positions start at 1, so this takes the whole text; the length is narrowed
				// to int.
				w.value(clob.getSubString(1, (int)clob.length()));
			} else if (value == null) {
				w.nullValue();
			} else {
				String columnLabel = columns[i - 1];
				// Any other type aborts the reply through the outer catch.
				throw columnTypeException(columnLabel, value);
			}
		}
		w.endArray();
	}

	private static void sendEmptySuccess(JsonWriter w) throws IOException {
		w.beginObject().name("success").value(true).endObject();
	}

	private static void sendErrorMessage(String message, JsonWriter w) throws IOException {
		// Error replies carry no success field.
		w.beginObject().name("errorMessage").value(message).endObject();
	}

	// Reads until end of stream or until a chunk ends with the EOT character (0x04), which is stripped
	private static String readMessage(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8192];
		while (true) {
			int count = reader.read(buffer);
			if (count == -1) {
				return builder.toString();
			} else if (count == 0) {
				continue;
			} else if (buffer[count - 1] == 0x04) {
				builder.append(buffer, 0, count - 1);
				return builder.toString();
			}
			builder.append(buffer, 0, count);
		}
	}

	private static boolean invalidRequest(Request request) {
		// Host and port are not required here.
		return request == null || request.user == null || request.user.isEmpty() ||
				request.password == null || request.password.isEmpty() ||
				request.schema == null || request.schema.isEmpty() ||
				request.query == null || request.query.isEmpty();
	}

	private static boolean invalidSchema(String schema) {
		// \A and \z anchor the whole string: "MY_SCHEMA1" passes, while "1abc" and "a-b" fail.
		return !schema.matches("\\A[a-zA-Z_][a-zA-Z0-9_]*\\z");
	}

	private static IOException columnTypeException(String columnLabel, Object value) {
		return new IOException(String.format(Locale.US, "Column '%s' returned value <%s> of unsupported type: %s", columnLabel, value, value.getClass()));
	}
}
