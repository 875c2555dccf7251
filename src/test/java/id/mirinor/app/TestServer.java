package id.mirinor.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app's server, on 127.0.0.1: records "METHOD /path body" and answers with reply. */
final class TestServer implements AutoCloseable {
  final List<String> requests = new CopyOnWriteArrayList<>();
  volatile int status = 200;
  volatile String reply = "{}";
  /** When set, a POST is answered with a redirect to this path. */
  volatile String redirect;
  private final HttpServer http;

  TestServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", ex -> {
      requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
          + new String(ex.getRequestBody().readAllBytes(), UTF_8));
      if (redirect != null && ex.getRequestMethod().equals("POST")) {
        ex.getResponseHeaders().add("Location", url(redirect));
        ex.sendResponseHeaders(302, -1);
      } else {
        byte[] b = reply.getBytes(UTF_8);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
      }
      ex.close();
    });
    http.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + http.getAddress().getPort() + path;
  }

  /** Waits up to 5 s for what the app does on its own threads. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }

  @Override public void close() {
    http.stop(0);
  }
}
