package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MS SQL Server, as the jTDS 1.3.1 driver speaks to it (TDS 7.1): it takes jTDS's login, the batch
 * that jTDS sends after it, sp_prepare and sp_execute, and runs the statements on H2 in MSSQLServer mode, one
 * in-memory database per database name of the login. The first login creates that database; H2 checks user
 * and password after that. Only the parameter types that jTDS sends for numbers, strings, booleans and null,
 * and the column types int, bigint, double, boolean, varchar, timestamp and decimal; other columns go as text.
 */
class TdsServer implements Runnable {
	/** Latin1_General_CI_AS, the collation of the server and of its text columns. */
	private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

	private final Socket socket;
	private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
	/** The statements that sp_prepare took, by handle. */
	private final List<String> statements = new ArrayList<>();
	private Connection database;
	private int messageType;

	private TdsServer(Socket socket) {
		this.socket = socket;
	}

	static void listen(int port) throws IOException {
		ServerSocket serverSocket = new ServerSocket(port);
		new Thread(() -> {
			while(true) {
				try {
					new Thread(new TdsServer(serverSocket.accept())).start();
				} catch(IOException exception) {
					exception.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void run() {
		try(Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			ByteBuffer login = read(in);
			String name = field(login, 68);
			// the password comes with each byte's halves swapped, XORed with 0xA5
			int start = login.getShort(44);
			for(int i = start; i < start + 2 * login.getShort(46); i++) {
				int b = login.get(i) ^ 0xA5;
				login.put(i, (byte) (b << 4 | b >> 4 & 0x0F));
			}
			try(Connection c = DriverManager.getConnection("jdbc:h2:mem:mssql_" + name
					+ ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", field(login, 40), field(login, 44))) {
				database = c;
				loginAck(name);
				send(s.getOutputStream());
				while(true) {
					ByteBuffer message = read(in);
					if(messageType == 3) {
						call(message);
					} else {
						// jTDS's batch after login sets session options and reads @@MAX_PRECISION, 38 in SQL Server
						execute("SELECT 38", List.of());
					}
					send(s.getOutputStream());
				}
			} catch(SQLException exception) {
				error(18456, 14, exception.getMessage());
				send(s.getOutputStream());
			}
		} catch(IOException exception) {
			// the client has closed the connection
		}
	}

	/** Reads a message, joining its packets until the one marked last. */
	private ByteBuffer read(DataInputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] header = new byte[8];
		do {
			in.readFully(header);
			byte[] payload = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
			in.readFully(payload);
			message.writeBytes(payload);
		} while((header[1] & 1) == 0);
		messageType = header[0];
		return ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A text of the login, from its entry in the login's table of offsets and lengths. */
	private static String field(ByteBuffer login, int entry) {
		login.position(login.getShort(entry));
		return text(login, 2 * login.getShort(entry + 2));
	}

	private static String text(ByteBuffer buffer, int length) {
		if(length == 0xFFFF) {
			return null;
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_16LE);
	}

	/** A remote procedure call: sp_prepare (11) or sp_execute (12), by number, with unnamed parameters. */
	private void call(ByteBuffer message) {
		message.getShort(); // 0xFFFF: a number follows, not a name
		int procedure = message.getShort();
		message.getShort(); // options
		List<Object> values = new ArrayList<>();
		while(message.hasRemaining()) {
			values.add(value(message));
		}
		if(procedure == 11) {
			// handle (output), parameter declarations, statement with @P0, @P1, ..., options
			statements.add(((String) values.get(2)).replaceAll("@P\\d+", "?"));
			put(0xAC, 1); // RETURNVALUE: ordinal, no name, output parameter, user type, flags, int, the handle
			put(0, 2);
			put(0, 1);
			put(1, 1);
			put(0, 4);
			put(0x0426, 2);
			put(4, 1);
			put(statements.size() - 1, 4);
			done(0, 0);
		} else {
			execute(statements.get((Integer) values.get(0)), values.subList(1, values.size()));
		}
	}

	private static Object value(ByteBuffer message) {
		int nameLength = message.get();
		message.position(message.position() + 2 * nameLength + 1); // name, status
		int type = message.get() & 0xFF;
		if(type == 0xE7) { // NVARCHAR: maximum length, collation, length in bytes
			message.position(message.position() + 7);
			return text(message, message.getShort() & 0xFFFF);
		} else if(type == 0x63) { // NTEXT, strings of over 4000 characters: length, collation, length in bytes
			message.position(message.position() + 9);
			return text(message, message.getInt());
		}
		// INTN, FLTN, BITN and VARCHAR, which jTDS sends for null: maximum length, length (0: null), value
		message.get();
		int length = message.get();
		if(length == 0) {
			return null;
		} else if(type == 0x6D) {
			return length == 4 ? (Object) message.getFloat() : (Object) message.getDouble();
		} else if(type == 0x68) {
			return message.get() != 0;
		}
		return length == 8 ? (Object) message.getLong() : (Object) message.getInt();
	}

	private void execute(String sql, List<Object> values) {
		try(PreparedStatement statement = database.prepareStatement(sql)) {
			for(int i = 0; i < values.size(); i++) {
				statement.setObject(i + 1, values.get(i));
			}
			if(statement.execute()) {
				resultSet(statement.getResultSet());
			} else {
				done(0x10, statement.getUpdateCount());
			}
		} catch(SQLException exception) {
			reply.reset();
			error(exception.getErrorCode(), 16, exception.getMessage());
		}
	}

	private void resultSet(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int count = metaData.getColumnCount();
		int[] types = new int[count];
		int[] scales = new int[count];
		put(0x81, 1); // COLMETADATA
		put(count, 2);
		for(int i = 0; i < count; i++) {
			types[i] = typeInfo(metaData.getColumnType(i + 1));
			scales[i] = metaData.getScale(i + 1);
			put(0, 2); // user type
			put(1, 2); // flags: nullable
			if(types[i] == 0xE7) {
				put(0xE7, 1);
				put(8000, 2);
				reply.writeBytes(COLLATION);
			} else {
				put(types[i], 2);
			}
			if(types[i] == 0x116A) {
				put(Math.min(metaData.getPrecision(i + 1), 38), 1);
				put(scales[i], 1);
			}
			varchar(metaData.getColumnLabel(i + 1));
		}
		while(resultSet.next()) {
			put(0xD1, 1); // ROW
			for(int i = 0; i < count; i++) {
				Object value = resultSet.getObject(i + 1);
				if(value == null) {
					put(types[i] == 0xE7 ? 0xFFFF : 0, types[i] == 0xE7 ? 2 : 1);
				} else if(types[i] == 0xE7) {
					String text = resultSet.getString(i + 1);
					put(2 * text.length(), 2);
					reply.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
				} else {
					row(types[i], value, scales[i]);
				}
			}
		}
		done(0, 0);
	}

	/** The type of a column as COLMETADATA gives it: its TDS type, then its length, or NVARCHAR (0xE7). */
	private static int typeInfo(int sqlType) {
		return switch(sqlType) {
			case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> 0x0426; // INTN
			case Types.BIGINT -> 0x0826;
			case Types.REAL, Types.FLOAT, Types.DOUBLE -> 0x086D; // FLTN
			case Types.BOOLEAN, Types.BIT -> 0x0168; // BITN
			case Types.TIMESTAMP -> 0x086F; // DATETIMN
			case Types.DECIMAL, Types.NUMERIC -> 0x116A; // DECIMALN, then precision and scale
			default -> 0xE7;
		};
	}

	/** A value of a row: its length, then the value. */
	private void row(int typeInfo, Object value, int scale) {
		int type = typeInfo & 0xFF;
		put(typeInfo >> 8, 1);
		if(type == 0x26) {
			put(((Number) value).longValue(), typeInfo >> 8);
		} else if(type == 0x6D) {
			put(Double.doubleToLongBits(((Number) value).doubleValue()), 8);
		} else if(type == 0x68) {
			put((Boolean) value ? 1 : 0, 1);
		} else if(type == 0x6F) { // days since 1900-01-01, then 1/300 seconds since midnight
			LocalDateTime time = ((java.sql.Timestamp) value).toLocalDateTime();
			put(ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), time.toLocalDate()), 4);
			put(Math.round(time.toLocalTime().toNanoOfDay() * 3e-7), 4);
		} else { // sign (1: positive), 16 bytes of the unscaled value
			BigInteger unscaled = ((java.math.BigDecimal) value).setScale(scale).unscaledValue();
			put(unscaled.signum() < 0 ? 0 : 1, 1);
			put(unscaled.abs().longValue(), 8);
			put(unscaled.abs().shiftRight(64).longValue(), 8);
		}
	}

	private void loginAck(String name) {
		put(0xE3, 1); // ENVCHANGE: database
		put(3 + 2 * name.length(), 2);
		put(1, 1);
		varchar(name);
		put(0, 1);
		put(0xE3, 1); // ENVCHANGE: collation
		put(8, 2);
		put(7, 1);
		put(5, 1);
		reply.writeBytes(COLLATION);
		put(0, 1);
		put(0xAD, 1); // LOGINACK: TDS 7.1, the program's name and version
		put(14, 2);
		put(1, 1);
		put(0x01000071, 4);
		varchar("H2");
		put(0x02000002, 4);
		done(0, 0);
	}

	private void error(int number, int severity, String message) {
		put(0xAA, 1); // ERROR: number, state, class, message, no server, no procedure, line
		put(12 + 2 * message.length(), 2);
		put(number, 4);
		put(1, 1);
		put(severity, 1);
		put(message.length(), 2);
		reply.writeBytes(message.getBytes(StandardCharsets.UTF_16LE));
		put(0, 4);
		done(2, 0);
	}

	/** DONE, which ends each reply: status (0x02 error, 0x10 with a row count), command, row count. */
	private void done(int status, long count) {
		put(0xFD, 1);
		put(status, 2);
		put(0, 2);
		put(count, 4);
	}

	private void varchar(String text) {
		put(text.length(), 1);
		reply.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
	}

	/** Writes the value's low bytes, the lowest first. */
	private void put(long value, int size) {
		for(int i = 0; i < size; i++) {
			reply.write((int) (value >> 8 * i));
		}
	}

	/** Sends the reply in packets of at most 4096 bytes, the last one marked. */
	private void send(OutputStream out) throws IOException {
		byte[] data = reply.toByteArray();
		reply.reset();
		for(int offset = 0; offset < data.length; offset += 4088) {
			int size = Math.min(4088, data.length - offset);
			int last = offset + size == data.length ? 1 : 0;
			out.write(new byte[] {4, (byte) last, (byte) (size + 8 >> 8), (byte) (size + 8), 0, 0, 1, 0});
			out.write(data, offset, size);
		}
		out.flush();
	}
}
