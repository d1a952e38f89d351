/*
 * Checks that CognitoClient.signInUserOAuth returns an access token for a known user and null for
 * a wrong password. The hosted-login stub is started on the port of cognitoLoginBaseUrl and with
 * the client id, both read from aws-prod.properties. The stub answers only requests with that
 * client id on that port. The test fails with an exception if the resource or either property is
 * missing.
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
    Properties props = new Properties();
    try (InputStream input = getClass().getClassLoader().getResourceAsStream("aws-prod.properties")) {
      props.load(input);
    }
    // URI.getPort gives -1 when the URL has no explicit port, and binding the stub to -1 throws,
    // so the property must name a port.
    int port = URI.create(props.getProperty("cognitoLoginBaseUrl")).getPort();
    HttpServer server = HostedLoginStub.start(port, props.getProperty("cognitoClientId"), Map.of("alice", "s3cret"));
    try {
      String token = CognitoClient.signInUserOAuth("alice", "s3cret");
      assertNotNull(token);
      // The second dot-separated segment is the unpadded base64url JWT payload, which the URL
      // decoder accepts without padding.
      String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
      assertTrue(payload, payload.contains("\"username\":\"alice\"") && payload.contains("\"token_use\":\"access\""));
      assertNull(CognitoClient.signInUserOAuth("alice", "wrong"));
    } finally {
      server.stop(0);
    }
  }
}
