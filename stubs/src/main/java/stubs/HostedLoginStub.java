/*
 * Stand-in for Amazon Cognito's hosted login page, which can't be reached here; it is not Cognito.
 * GET /login checks the client id and serves a login form with a fresh _csrf value, also set as a
 * cookie. POST /login checks that cookie against the form's _csrf, then the user and password given
 * at start, and redirects to redirect_uri with an unsigned JWT access token in the fragment.
 *
 * Run: java -cp stubs/target/classes stubs.HostedLoginStub <port> <clientId> <user:password>...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HostedLoginStub {

  private static final String COOKIE = "XSRF-TOKEN";

  public static void main(String[] args) throws IOException {
    Map<String, String> users = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      String[] pair = args[i].split(":", 2);
      users.put(pair[0], pair[1]);
    }
    start(Integer.parseInt(args[0]), args[1], users);
    System.out.println("Hosted login stand-in on http://localhost:" + args[0] + "/login");
  }

  /** Starts the stand-in on localhost; stop it with {@code stop(0)}. */
  public static HttpServer start(int port, String clientId, Map<String, String> users) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/login", exchange -> {
      try {
        handle(exchange, clientId, users);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange, String clientId, Map<String, String> users) throws IOException {
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    if (!clientId.equals(query.get("client_id"))) {
      send(exchange, 400, "Invalid client id");
      return;
    }
    if ("GET".equals(exchange.getRequestMethod())) {
      String csrf = UUID.randomUUID().toString();
      exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + csrf + "; Path=/; HttpOnly");
      send(exchange, 200, page(csrf, ""));
      return;
    }
    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String csrf = form.get("_csrf");
    if (csrf == null || !csrf.equals(cookie(exchange.getRequestHeaders().getFirst("Cookie")))) {
      send(exchange, 403, "CSRF check failed");
      return;
    }
    String username = form.get("username");
    String password = users.get(username);
    if (password == null || !password.equals(form.get("password"))) {
      send(exchange, 200, page(csrf, "<p class=\"error\">Incorrect username or password.</p>"));
      return;
    }
    // Any redirect_uri is used unchecked, and tokens always go in the fragment whatever
    // response_type asks for, while any state parameter is dropped. Cognito rejects a redirect_uri
    // not registered for the client, returns a code in the query for response_type=code, and
    // echoes state back.
    exchange.getResponseHeaders().add("Location", query.get("redirect_uri")
        + "#id_token=" + jwt(username, clientId, "id")
        + "&access_token=" + jwt(username, clientId, "access")
        + "&expires_in=3600&token_type=Bearer");
    exchange.sendResponseHeaders(302, -1);
  }

  private static String page(String csrf, String error) {
    return "<html><body>" + error + "<form method=\"post\">"
        + "<input type=\"hidden\" name=\"_csrf\" value=\"" + csrf + "\"/>"
        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
        + "<button type=\"submit\">Sign in</button></form></body></html>";
  }

  private static String jwt(String username, String clientId, String use) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
    // These are the only claims; tokens from Cognito also carry sub, iss and exp.
    String payload = "{\"username\":\"" + username + "\",\"client_id\":\"" + clientId + "\",\"token_use\":\"" + use
        + "\",\"iat\":" + Instant.now().getEpochSecond() + ",\"jti\":\"" + UUID.randomUUID() + "\"}";
    return encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
  }

  private static String cookie(String header) {
    for (String part : header == null ? new String[0] : header.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(COOKIE)) {
        return pair[1];
      }
    }
    return null;
  }

  private static Map<String, String> parse(String encoded) {
    Map<String, String> values = new HashMap<>();
    for (String part : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
      String[] pair = part.split("=", 2);
      values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
          pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
    }
    return values;
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
