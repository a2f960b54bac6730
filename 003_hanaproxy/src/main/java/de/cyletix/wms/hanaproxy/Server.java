package de.cyletix.wms.hanaproxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class Server {
	private static final int SERVER_PORT = 30075;
	private static final int THREAD_COUNT = 24;

	private final Processor processor = new Processor();
	private final Gson gson = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd HH:mm:ss")
			.setPrettyPrinting()
			.create();

	void start() throws IOException {
		Log.write("Starting hanaproxy on port " + SERVER_PORT + " with " + THREAD_COUNT + " threads.");
		ServerSocket serverSocket = new ServerSocket(SERVER_PORT);
		Executor executor = Executors.newFixedThreadPool(THREAD_COUNT);
		//noinspection InfiniteLoopStatement
		for (;;) {
			Log.write("Waiting for client connection.");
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

	private void handleClient(Socket clientSocket) {
		try (
				Socket socket = clientSocket;
				Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)
		) {
			socket.setSoTimeout(9000);
			Response response = new Response();
			try {
				Log.write("Reading request...");
				String message = readMessage(reader);
				// the raw message carries the password, so only its size is logged
				Log.write("Request received: " + message.length() + " characters.");

				Log.write("Parsing request...");
				Request request = parseRequest(message);
				response.request = request;
				Log.write("Request parsed.");

				Log.write("Executing request...");
				response.resultSet = handleRequest(request);
				response.success = true;
				Log.write("Request executed.");
			} catch (Exception e) {
				response.errorMessage = e.toString();
				Log.write("Error encountered: " + e);
			}
			Log.write("Sending response...");
			gson.toJson(response, writer);
			Log.write("Response sent.");
		} catch (IOException e) {
			Log.write("Exception while handling client: " + e);
		}
	}

	private Request parseRequest(String request) {
		return gson.fromJson(request, Request.class);
	}

	private ResultSet handleRequest(Request request) throws Exception {
		if (invalidRequest(request)) {
			throw new Exception("Invalid request.");
		}
		if (invalidSchema(request.schema)) {
			throw new Exception("Invalid schema: " + request.schema);
		}
		String host = request.host != null ? request.host : "127.0.0.1";
		String port = request.port != null ? request.port : "30015";
		String url = String.format("jdbc:sap://%s:%s", host, port);
		try (Connection connection = DriverManager.getConnection(url, request.user, request.password)) {
			if (request.schema != null) {
				connection.createStatement().execute("SET SCHEMA \"" + request.schema + '"');
			}
			return processor.query(connection, request.query, request.parameters);
		}
	}

	private static String readMessage(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8192];
		for (;;) {
			int count = reader.read(buffer);
			if (count == -1) {
				break;
			}
			if (count == 0) {
				continue;
			}
			if (buffer[count - 1] != '\u0004') { // EOT (ASCII End-of-Transmission)
				builder.append(buffer, 0, count);
				continue;
			}
			builder.append(buffer, 0, count - 1);
			break;
		}
		return builder.toString();
	}

	private static boolean invalidRequest(Request request) {
		return request.host == null || request.host.isEmpty()
				|| request.user == null || request.user.isEmpty()
				|| request.password == null || request.password.isEmpty()
				|| request.query == null || request.query.isEmpty();
	}

	private static boolean invalidSchema(String schema) {
		return schema != null && !schema.matches("\\A[a-zA-Z_][a-zA-Z0-9_]*\\z");
	}
}
