// Stands in for the Sentry server, which can't be had here: an HTTP server on loopback that keeps
// each envelope the SDK posts to /api/<project>/envelope/. As a program, on the port given as its
// argument, it prints each one.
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
    server.createContext("/api/", exchange -> {
      boolean envelope = exchange.getRequestURI().getPath().matches("/api/[^/]+/envelope/");
      if (envelope) {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
          in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        envelopes.add(text);
        onEnvelope.accept(text);
      }
      exchange.sendResponseHeaders(envelope ? 200 : 404, -1);
      exchange.close();
    });
    server.start();
  }

  /** A DSN for project 1 on this server. */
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
