/*
 * Stand-in for a remote audio host and a Shoutcast server's status page: a small HTTP server on
 * loopback that serves the files of one folder (GET only). Tests and runs point the app's remote
 * tracks at it; the app itself never names it.
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AudioHost implements HttpHandler {

	private final File folder;
	private final HttpServer server;

	/** Serves folder on a free port of 127.0.0.1. */
	public AudioHost(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The http URL of a file of the folder. */
	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String type(String name) {
		if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (name.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

}
