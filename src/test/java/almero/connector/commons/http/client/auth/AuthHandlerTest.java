/*
 * Checks the auth handlers against a TestServer. A bearer token is read from configuration. An
 * OAuth2 token is fetched with the client-credentials form, cached, and renewed after reset or
 * when its lifetime is zero. A refused token call gives no headers, and missing or invalid
 * settings throw RestClientConfigException. RestClient is checked to resend a call once with a new
 * token after a 401.
 */
package almero.connector.commons.http.client.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.Test;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.TestServer;
import almero.connector.commons.TestServer.Answer;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

class AuthHandlerTest {
    private static final TracingContext CTX = new TracingContext("test");

    /**
     * A client with no AuthHandler, handed to the handlers for their own calls.
     */
    private final RestClient client = new RestClient(HttpClients.createDefault(), null);

    /**
     * Asserts that the first header is Authorization and returns its value, such as "Bearer t1".
     */
    private static String header(List<Pair<String, String>> headers) {
        assertEquals("Authorization", headers.get(0).getLeft());
        return headers.get(0).getRight();
    }

    @Test
    void simpleBearerTokenFromConfiguration() {
        assertEquals("Bearer abc", header(SimpleBearerAuthHandler.of(new ConnectionConfiguration(
                Map.of("connection.token", "abc"))).authenticationHeaders(CTX, this.client)));
        // With no connection.token key, of gives null instead of a handler.
        assertNull(SimpleBearerAuthHandler.of(new ConnectionConfiguration(Map.of())));
    }

    @Test
    void oauth2FetchesCachesAndRenewsToken() throws Exception {
        final AtomicInteger tokens = new AtomicInteger();
        // The lifetime sent in each token answer; the test lowers it to 0 later.
        final AtomicInteger expiresIn = new AtomicInteger(3600);
        try (TestServer server = new TestServer(call -> new Answer(200, "{\"access_token\":\"t"
                + tokens.incrementAndGet() + "\",\"expires_in\":" + expiresIn + ",\"token_type\":\"bearer\"}"))) {
            final OAuth2AuthHandler handler = OAuth2AuthHandler.builder()
                    .endpoint(URI.create(server.url() + "/token"))
                    .clientId("id").clientSecret("secret").scope("a", "b").resource("res")
                    .build();

            assertEquals("Bearer t1", header(handler.authenticationHeaders(CTX, this.client)));
            final TestServer.Call call = server.calls.get(0);
            assertEquals("POST /token", call.method() + " " + call.uri());
            // The client id and secret are expected as Basic credentials: "id:secret"
            // Base64-encoded.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("id:secret".getBytes(StandardCharsets.UTF_8)),
                    call.header("Authorization"));
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8", call.header("Content-Type"));
            // Split into a set so the order of the form fields doesn't matter. The scopes "a" and
            // "b" join with a space, which form encoding writes as "+".
            assertEquals(Set.of("grant_type=client_credentials", "scope=a+b", "resource=res"),
                    Set.of(call.body().split("&")));

            // A second call still gives t1, so the cached token is reused and no new token is
            // fetched.
            assertEquals("Bearer t1", header(handler.authenticationHeaders(CTX, this.client)));
            handler.reset();
            assertEquals("Bearer t2", header(handler.authenticationHeaders(CTX, this.client)));

            // Tokens from here on have a lifetime of 0 seconds.
            expiresIn.set(0);
            handler.reset();
            assertEquals("Bearer t3", header(handler.authenticationHeaders(CTX, this.client)));
            // The t3 token has expired at once, so the next call fetches t4 instead of reusing it.
            assertEquals("Bearer t4", header(handler.authenticationHeaders(CTX, this.client)));
        }
    }

    @Test
    void oauth2RefusedTokenGivesNoHeader() throws Exception {
        // The token endpoint refuses every call with 401.
        try (TestServer server = new TestServer(call -> new Answer(401, "{\"error\":\"invalid_client\"}"))) {
            assertNull(OAuth2AuthHandler.builder().endpoint(URI.create(server.url())).clientId("id")
                    .clientSecret("wrong").build().authenticationHeaders(CTX, this.client));
        }
    }

    @Test
    void oauth2ConfigurationErrors() {
        assertThrows(RestClientConfigException.class,
                () -> OAuth2AuthHandler.builder().clientId("id").clientSecret("secret").build());
        assertThrows(RestClientConfigException.class, () -> OAuth2AuthHandler.builder()
                .endpoint(URI.create("http://x")).clientSecret("secret").build());
        assertThrows(RestClientConfigException.class, () -> OAuth2AuthHandler.builder()
                .endpoint(URI.create("http://x")).clientId("id").build());
        assertThrows(RestClientConfigException.class, () -> OAuth2AuthHandler.builder().configuration(
                new ConnectionConfiguration(Map.of("connection.oauth.endpoint", "http://a b"))));
    }

    @Test
    void restClientAuthenticatesAndRetriesUnauthorizedOnce() throws Exception {
        final AtomicInteger tokens = new AtomicInteger();
        // Only the first token, t1, is refused at /api. Any other Authorization value gets a 200
        // whose body has access_token "ok".
        try (TestServer server = new TestServer(call -> call.uri().getPath().equals("/token")
                ? new Answer(200, "{\"access_token\":\"t" + tokens.incrementAndGet() + "\",\"expires_in\":3600}")
                : "Bearer t1".equals(call.header("Authorization"))
                ? new Answer(401, "")
                : new Answer(200, "{\"access_token\":\"ok\"}"))) {
            final OAuth2AuthHandler handler = OAuth2AuthHandler.builder()
                    .endpoint(URI.create(server.url() + "/token")).clientId("id").clientSecret("secret").build();
            final RestClient restClient = new RestClient(HttpClients.createDefault(), handler);

            // The first POST gets 401 with t1. The client resets the handler, a new token t2 is
            // fetched, and the second POST succeeds.
            final OAuth2AccessTokenResponse answer = restClient.post(RestRequest.builder(OAuth2AccessTokenResponse.class)
                    .base(URI.create(server.url() + "/api")).build(), Map.of("a", "b"));

            assertEquals("ok", answer.getAccessToken());
            // Without FORM_ENCODED the params go as JSON. Index 3 is the second /api call.
            assertEquals("{\"a\":\"b\"}", server.calls.get(3).body());
            // The expected order is token fetch, refused call, new token fetch, then the accepted
            // call.
            assertEquals(List.of("/token", "/api", "/token", "/api"),
                    server.calls.stream().map(c -> c.uri().getPath()).toList());
            assertEquals("Bearer t2", server.calls.get(3).header("Authorization"));
        }
    }
}
