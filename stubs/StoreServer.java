// Stand-in for the symbol store and the Sentry error-report endpoint, which can't be had here.
// It answers each POST with 200, saves the request body in the folder it is given, and prints the
// method, path, content type and size. Other methods get 405.
// Start: java stubs/StoreServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreServer {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path folder = Files.createDirectories(Paths.get(args[1]));
    AtomicInteger count = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> handle(exchange, folder, count));
    server.start();
    System.out.printf("Listening on http://localhost:%d, saving request bodies in %s%n", port, folder);
  }

  private static void handle(HttpExchange exchange, Path folder, AtomicInteger count) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    System.out.printf("%s %s %s %d bytes%n", method, path,
        exchange.getRequestHeaders().getFirst("Content-Type"), body.length);
    if (!"POST".equals(method)) {
      exchange.sendResponseHeaders(405, -1);
      exchange.close();
      return;
    }
    String name = String.format("%03d%s.body", count.incrementAndGet(), path.replaceAll("[^A-Za-z0-9.-]", "_"));
    Files.write(folder.resolve(name), body);
    byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }
}
