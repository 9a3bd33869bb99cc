// Stands in for the Sentry server: keeps each envelope posted to /api/1/envelope/ on loopback.
// As a program, on the port given, it prints each one.
package sentryserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

public final class SentryServer {
	private final HttpServer server;
	private final List<String> envelopes = new CopyOnWriteArrayList<>();

	/** Listens on the loopback port given, or on a free one for 0. */
	public SentryServer(int port, Consumer<String> onEnvelope) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/1/envelope/", exchange -> {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			String envelope = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			envelopes.add(envelope);
			onEnvelope.accept(envelope);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The DSN of project 1 on this server. */
	public String dsn() {
		InetSocketAddress address = server.getAddress();
		return "http://key@" + address.getHostString() + ":" + address.getPort() + "/1";
	}

	public List<String> envelopes() {
		return envelopes;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("sentry.dsn: " + new SentryServer(Integer.parseInt(args[0]), System.out::println).dsn());
	}
}
