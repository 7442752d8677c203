/*
 * Stand-in for the app's content server, for tests and the start only (the real server can't be
 * had): a small HTTP server on this machine, at the port that the app's config.json names. It
 * serves the files of a data folder, counts likes per guid and records flagged comment ids.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

	/** A recent-activity feed, a music playlist and an icon. */
	public static final File DEFAULT_DATA = new File("stubs/server/contentserver/data");

	private final HttpServer server;
	private final File data;
	private final Map<String, Integer> likes = new ConcurrentHashMap<String, Integer>();
	private final List<String> flagged = new CopyOnWriteArrayList<String>();

	public ContentServer(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("localhost", configuredPort()), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/like/", this::like);
		server.createContext("/flag/", this::flag);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int likes(String guid) {
		return likes.getOrDefault(guid, 0);
	}

	public List<String> flaggedComments() {
		return flagged;
	}

	private static int configuredPort() throws IOException {
		String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), StandardCharsets.UTF_8);
		Matcher port = Pattern.compile("\"baseUrl\"\\s*:\\s*\"https?://[^:/\"]+:(\\d+)").matcher(config);
		if (!port.find()) {
			throw new IOException("config.json's baseUrl names no port");
		}
		return Integer.parseInt(port.group(1));
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(data, exchange.getRequestURI().getPath());
		if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
			respond(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			respond(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void like(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2 && "guid".equals(field[0])) {
				likes.merge(URLDecoder.decode(field[1], "UTF-8"), 1, Integer::sum);
			}
		}
		respond(exchange, 200, "true".getBytes(StandardCharsets.UTF_8));
	}

	private void flag(HttpExchange exchange) throws IOException {
		flagged.add(exchange.getRequestURI().getPath().substring("/flag/".length()));
		respond(exchange, 200, "true".getBytes(StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
