/*
 * Replacement for Google Drive, which can't be had here. It speaks HTTPS for www.googleapis.com
 * (a self-signed certificate that the app's JVM trusts) and answers the Drive v2 requests that the
 * app's Drive client sends: a resumable upload of a new file with its title, the file list, and
 * the download of a file's bytes. Uploaded files are kept in a folder as <folder>/<id>/<title>.
 */
package info.telsavo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DriveServer {

	private static final String BASE = "https://www.googleapis.com";

	private final HttpsServer server;
	private final File folder;
	private final Map<String, String> pendingUploads = new ConcurrentHashMap<String, String>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Gson gson = new Gson();

	public DriveServer(int port, File keyStore, String password, File folder)
			throws IOException, GeneralSecurityException {
		this.folder = folder;
		folder.mkdirs();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyStore);
		try {
			keys.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void route(HttpExchange exchange) throws IOException {
		// A new connection for each request: the JDK's HttpsServer can miss a request that arrives
		// on a kept-alive TLS connection
		exchange.getResponseHeaders().set("Connection", "close");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any Bearer token is accepted here, unlike Drive, which answers 401 to a token it does
		// not accept; only a missing or non-Bearer header is refused.
		if (auth == null || !auth.startsWith("Bearer ")) {
			exchange.sendResponseHeaders(401, -1);
			return;
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.equals("/upload/drive/v2/files") && method.equals("POST") && query.contains("uploadType=resumable")) {
			JsonObject metadata = gson.fromJson(new InputStreamReader(body(exchange), StandardCharsets.UTF_8), JsonObject.class);
			String id = String.valueOf(nextId.getAndIncrement());
			pendingUploads.put(id, metadata.get("title").getAsString());
			exchange.getResponseHeaders().set("Location", BASE + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
			exchange.sendResponseHeaders(200, -1);
		} else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")) {
			String id = query.replaceAll(".*upload_id=", "");
			String title = pendingUploads.remove(id);
			if (title == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			File file = new File(new File(folder, id), title);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), body(exchange).readAllBytes());
			json(exchange, describe(file));
		} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
			// Query parameters such as q and maxResults are ignored, so every stored file comes
			// back in one list, unlike Drive, which filters and pages it.
			List<JsonObject> items = new ArrayList<JsonObject>();
			File[] ids = folder.listFiles();
			if (ids != null) {
				for (File dir : ids) {
					File[] files = dir.listFiles();
					if (files != null && files.length == 1)
						items.add(describe(files[0]));
				}
			}
			JsonObject list = new JsonObject();
			list.addProperty("kind", "drive#fileList");
			list.add("items", gson.toJsonTree(items));
			json(exchange, list);
		} else if (path.startsWith("/drive/v2/files/") && method.equals("GET") && "alt=media".equals(query)) {
			File[] files = new File(folder, path.substring("/drive/v2/files/".length())).listFiles();
			if (files == null || files.length != 1) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(files[0].toPath());
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
		} else {
			// Deletes, updates and metadata reads without alt=media all get 404 here, though Drive
			// serves them.
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private static InputStream body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
	}

	private JsonObject describe(File file) {
		String id = file.getParentFile().getName();
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject item = new JsonObject();
		item.addProperty("kind", "drive#file");
		item.addProperty("id", id);
		item.addProperty("title", file.getName());
		// Every file is reported as text/plain, unlike Drive, which reports the type the file was
		// uploaded with.
		item.addProperty("mimeType", "text/plain");
		item.addProperty("fileSize", String.valueOf(file.length()));
		item.addProperty("modifiedDate", rfc3339.format(new Date(file.lastModified())));
		item.addProperty("downloadUrl", BASE + "/drive/v2/files/" + id + "?alt=media");
		JsonObject labels = new JsonObject();
		// Always false, as no route here trashes a file; Drive reports the real trash state.
		labels.addProperty("trashed", false);
		item.add("labels", labels);
		return item;
	}

	private void json(HttpExchange exchange, JsonObject object) throws IOException {
		byte[] data = gson.toJson(object).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		exchange.getResponseBody().write(data);
	}
}
