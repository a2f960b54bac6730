package stubs;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the program that calls the proxy: sends one request (the JSON read from standard input, then
 * U+0004) to the port given as argument on localhost, and prints the answer.
 */
public class Client {
	public static void main(String[] args) throws Exception {
		String request = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).trim();
		System.out.println(send(Integer.parseInt(args[0]), request));
	}

	/** Sends the request and answers what comes back until the proxy closes the connection. */
	public static String send(int port, String request) throws IOException, InterruptedException {
		for(int attempt = 1; ; attempt++) {
			try(Socket socket = new Socket("localhost", port)) {
				socket.getOutputStream().write((request + '\u0004').getBytes(StandardCharsets.UTF_8));
				return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			} catch(ConnectException exception) {
				// the proxy may still be starting
				if(attempt == 50) {
					throw exception;
				}
				Thread.sleep(100);
			}
		}
	}
}
