/*
 * Signs a user in to the Cognito hosted login page without a browser by reading the page directly.
 * A GET fetches the page's session cookie and CSRF token. A form POST then sends the credentials
 * along with both, and the access token is cut from the redirect's Location header. The settings
 * come from a classpath properties file that is loaded once when the class initialises and is
 * shared by all the static methods.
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

/**
 * A client for Amazon Cognito
 */
public class CognitoClient {
    /**
     * Holds cognitoLoginBaseUrl and cognitoClientId, which every sign-in call reads.
     */
    private static final Properties PROPS;
    static {
        PROPS = new Properties();
        try (InputStream input = CognitoClient.class.getClassLoader().getResourceAsStream("aws-staging.properties")) {
            PROPS.load(input);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The process ends if the properties file is absent or unreadable, so sign-in never
            // runs without its settings.
            System.exit(1);
        }
    }
    /**
     * Authenticates an existing Cognito user.
     * Assumes that the app client is configured to support:
     * exemplar://auth  as "Allowed callback URLs"
     * with "Implicit grant" OAuth 2.0 type and scopes:
     * openid,
     * profile,
     * aws.cognito.signin.user.admin,
     * phone,
     * email
     * @param username  Username for authentication
     * @param password  Password for authentication
     * @return Returns JWT access token, or null if authentication fails
     */
    public static String signInUserOAuth(String username, String password) {
        // The same URI serves both the GET and the POST, and its redirect_uri must match the app
        // client's allowed callback URL.
        var strUrl = PROPS.getProperty("cognitoLoginBaseUrl")
                + "?response_type=token&client_id=" + PROPS.getProperty("cognitoClientId")
                + "&scope=openid+profile+aws.cognito.signin.user.admin+phone+email"
                + "&redirect_uri=exemplar://auth";
        var uri = URI.create(strUrl);
        // A default HttpClient does not follow redirects, so the POST's own response carries the
        // Location header read below.
        var client = HttpClient.newHttpClient(); // Build default HttpClient
        try {
            // Do initial GET to get session cookie and CSRF token
            HttpRequest preRequest = HttpRequest.newBuilder(uri).build();
            HttpResponse<String> preResponse = client.send(preRequest, HttpResponse.BodyHandlers.ofString());
            String preBody = preResponse.body();
            String csrf = extractCsrf(preBody);
            // Only the first Set-Cookie value is forwarded, and an empty Cookie header is sent if
            // there is none.
            String cookie = preResponse.headers().firstValue("Set-Cookie").orElse("");
            // Encode request body to complete login
            var params = Map.of(
                    "username", username,
                    "password", password,
                    "_csrf", csrf);
            var form = params.entrySet().stream().map(entry -> entry.getKey() + "=" +
                    URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
            // Build request to initiate login
            HttpRequest request = HttpRequest.newBuilder().uri(uri)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .headers("Cookie", cookie)
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build();
            // Complete login and extract JWT access token
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            Optional<String> result = response.headers().firstValue("Location");
            return extractAccessToken(result.orElse(""));
        } catch (Exception e) {
            // Any failure here returns null, including a network error, a null credential rejected
            // by Map.of, or a missing token.
            System.out.println("Auth failed. " + e);
        }
        return null;
    }

    /**
     * Extract CSRF token from the login page body
     * @param body Input string to extract from
     * @return CSRF token
     */
    private static String extractCsrf(String body) {
        var marker = "name=\"_csrf\" value=\"";
        var start = body.indexOf(marker) + marker.length();
        // Assumes the token value is exactly 36 characters long and starts right after the marker.
        return body.substring(start, start + 36);
    }

    /**
     * Extract JWT access token from the redirect location
     * @param body Input string to extract from
     * @return JWT access token
     */
    private static String extractAccessToken(String body) {
        var marker = "access_token=";
        // If the marker is absent, index 1 is out of bounds and the caller turns the exception
        // into null.
        var sub = body.split(marker)[1];
        // The token may be the last parameter, with no trailing '&'
        var end = sub.indexOf('&');
        return end < 0 ? sub : sub.substring(0, end);
    }
}
