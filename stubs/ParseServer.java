// Stand-in for the Parse server (which can't be had here): run with `java stubs/ParseServer.java`.
// Takes the Parse SDK's analytics posts (POST /parse/events/<name>, a JSON body) on localhost,
// prints a line per event with its name, the application id and the body, and answers {}.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ParseServer
{
  public static void main(String[] args) throws Exception
  {
    int port = 1337;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    // Any X-Parse-Application-Id is taken and only printed here, whereas Parse Server answers a
    // wrong application id with an unauthorized error.
    server.createContext("/parse/events/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String name = exchange.getRequestURI().getPath().substring("/parse/events/".length());
      System.out.println("event " + name + " app " + exchange.getRequestHeaders().getFirst("X-Parse-Application-Id") + " " + body);
      byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    System.out.println("Parse server stand-in on http://localhost:" + port + "/parse/");
  }
}
