/*
 * Runs the same sign-in check as the prod test, but against the URL and client id in
 * aws-staging.properties. The user's password holds a space and an ampersand, so the test also
 * covers how the password is encoded on its way to the stub. A missing resource or property makes
 * the test fail with an exception rather than an assertion.
 */
package au.com.albevex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import stubs.HostedLoginStub;

public class CognitoClientTest {

    @Test
    public void signInReturnsTheUsersTokenOnlyForTheRightPassword() throws Exception {
        var props = new Properties();
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("aws-staging.properties")) {
            props.load(input);
        }
        var port = URI.create(props.getProperty("cognitoLoginBaseUrl")).getPort();
        // The stub splits the posted form on '&' before URL-decoding each field. Unless the client
        // percent-encodes the '&' and the space, the stub sees only "pa ss" or a garbled value and
        // re-serves the login page instead of redirecting.
        HttpServer server = HostedLoginStub.start(port, props.getProperty("cognitoClientId"), Map.of("bob", "pa ss&1"));
        try {
            var token = CognitoClient.signInUserOAuth("bob", "pa ss&1");
            assertNotNull(token);
            var payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            assertTrue(payload, payload.contains("\"username\":\"bob\"") && payload.contains("\"token_use\":\"access\""));
            // A wrong password makes the stub re-serve the form with status 200 rather than an
            // error status, so the client itself has to treat that page as failure.
            assertNull(CognitoClient.signInUserOAuth("bob", "wrong"));
        } finally {
            server.stop(0);
        }
    }
}
