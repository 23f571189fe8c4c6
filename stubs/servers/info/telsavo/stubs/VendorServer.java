/*
 * Replacement for the vendor's download server, which can't be had here. It serves the word
 * database built from stubs/sample.sql at the path of the app's "url" string, and answers a
 * "Range: bytes=N-" request with 206 and the rest of the file, as the app's resumed download needs.
 */
package info.telsavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {

	public static final String DATABASE_PATH = "/LearnWords/database.db";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final HttpServer server;

	public VendorServer(int port, final File database) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (!exchange.getRequestURI().getPath().equals(DATABASE_PATH)) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] data = Files.readAllBytes(database.toPath());
				int from = 0;
				String range = exchange.getRequestHeaders().getFirst("Range");
				Matcher m = range == null ? null : RANGE.matcher(range);
				if (m != null && m.matches()) {
					from = Math.min(Integer.parseInt(m.group(1)), data.length);
					exchange.getResponseHeaders().set("Content-Range",
							"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				}
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from == 0 ? -1 : data.length - from);
				OutputStream body = exchange.getResponseBody();
				body.write(data, from, data.length - from);
				body.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
