/*
 * Stand-in for the app's servers, which can't be had here: the update server and the startup
 * diagnostics endpoint. A small HTTP server on this machine (JDK com.sun.net.httpserver) that
 * serves the bytes it is given at an address, answers the status it is given and records what is
 * posted. The app's https requests to its hosts (names under .example) are routed here, the host
 * kept as the first part of the path; the app's addresses stay as they are.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {

  private static StandInServer instance;

  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
  private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
  private final Map<String, Runnable> beforeAnswers = new ConcurrentHashMap<>();
  private final Map<String, List<String>> posts = new ConcurrentHashMap<>();

  /** Starts the server and routes https requests for .example hosts to it, once a JVM. */
  public static synchronized StandInServer get() throws IOException {
    if (instance == null) {
      instance = new StandInServer();
    }
    return instance;
  }

  private StandInServer() throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answer);
    server.start();
    int port = server.getAddress().getPort();
    // Made before the factory is set, so it keeps the JDK's own https handler for other hosts.
    URL direct = new URL("https://localhost/");
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().endsWith(".example")) {
          return new URL(direct, url.toString()).openConnection();
        }
        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port,
            "/" + url.getHost() + url.getFile()).openConnection();
      }
    });
  }

  /** Forgets every path. */
  public void reset() {
    bodies.clear();
    statuses.clear();
    beforeAnswers.clear();
    posts.clear();
  }

  public void serve(String address, byte[] body) {
    bodies.put(path(address), body);
  }

  /** Serves body at address, running beforeAnswer on each request before the answer is sent. */
  public void serve(String address, byte[] body, Runnable beforeAnswer) {
    beforeAnswers.put(path(address), beforeAnswer);
    serve(address, body);
  }

  /** The status for address; 200 where it serves bytes, 404 elsewhere, unless set here. */
  public void answer(String address, int status) {
    statuses.put(path(address), status);
  }

  public List<String> posted(String address) {
    return posts(path(address));
  }

  private List<String> posts(String path) {
    return posts.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
  }

  private static String path(String address) {
    URI uri = URI.create(address);
    return "/" + uri.getHost() + uri.getPath();
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Runnable beforeAnswer = beforeAnswers.get(path);
    if (beforeAnswer != null) {
      beforeAnswer.run();
    }
    if ("POST".equals(exchange.getRequestMethod())) {
      posts(path).add(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
    byte[] body = bodies.getOrDefault(path, new byte[0]);
    exchange.sendResponseHeaders(
        statuses.getOrDefault(path, bodies.containsKey(path) ? 200 : 404),
        body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
