/*
 * Signs a user in through the Cognito hosted login page and returns the access token, or null if
 * anything fails. It first fetches the login page to scrape the _csrf value and session cookie. It
 * then posts the credentials, the _csrf value and that cookie back to the same URL. Finally it
 * takes the token from the redirect's Location header.
 */
package au.com.albevex;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

public class CognitoClient {

  /**
   * Loaded once when the class initialises; any load failure exits the JVM, so the methods below
   * can assume the properties are present.
   */
  private static final Properties PROPS = new Properties();

  static {
    try (InputStream input = CognitoClient.class.getClassLoader().getResourceAsStream("aws-prod.properties")) {
      PROPS.load(input);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
  }

  public static String signInUserOAuth(String username, String password) {

    URI uri = URI.create(PROPS.getProperty("cognitoLoginBaseUrl") + "?response_type=token&client_id=" + PROPS.getProperty("cognitoClientId") + "&scope=openid+profile+aws.cognito.signin.user.admin+phone+email&redirect_uri=demoapp://auth");
    HttpClient client = HttpClient.newHttpClient();

    // fetch the login page to get _csrf from the html
    try {
      HttpRequest preRequest = HttpRequest.newBuilder(uri).build();
      HttpResponse<String> preResponse = client.send(preRequest, HttpResponse.BodyHandlers.ofString());
      String preBody = preResponse.body();
      String csrf = extractCsrf(preBody);
      // Forwarding this cookie on the POST ties the submitted _csrf to the session that issued it.
      String cookie = preResponse.headers().firstValue("Set-Cookie").orElse("");

      // construct the request with username, password and _csrf and send to aws for token
      Map<String, String> params = Map.of("username", username, "password", password, "_csrf", csrf);
      String form = params.entrySet()
        .stream()
        .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));

      HttpRequest request = HttpRequest.newBuilder()
        .uri(uri)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .headers("Cookie", cookie)
        .POST(HttpRequest.BodyPublishers.ofString(form))
        .build();

      // HttpClient.newHttpClient does not follow redirects by default, so this response is the
      // redirect itself and its Location header is still readable.
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

      // and we're looking for a http redirect, not a 200 OK
      Optional<String> result = response.headers().firstValue("Location");
      return extractAccessToken(result.orElse(""));

    } catch (Exception e) {
      System.out.println("Auth failed. " + e);
    }
    return null;
  }

  private static String extractCsrf(String body) {
    String marker = "name=\"_csrf\" value=\"";
    int start = body.indexOf(marker) + marker.length();
    // The _csrf value is read as exactly 36 characters after the attribute marker.
    return body.substring(start, start + 36);
  }

  private static String extractAccessToken(String body) {
    String marker = "access_token=";
    String sub = body.split(marker)[1];
    int end = sub.indexOf('&');
    // the token may be the last parameter of the redirect
    return end < 0 ? sub : sub.substring(0, end);
  }
}
