/*
 * Exercises FeignApiBuilder and FeignClientBuilder against a local TestServer whose handler serves
 * tokens, items and 404s, then checks what each request carried through the server's recorded
 * calls. Before each test a new server starts, and after it the server closes, so call indexes
 * start at zero in every test. JUnit also makes a new test instance per method by default, so the
 * token counter starts again too. config points a ConnectionConfiguration at that server, and
 * tests add or override keys. The tests cover JSON and XML bodies, 404 handling, Basic, bearer and
 * OAuth2 headers, HTTPS trust stores, proxies, timeouts, closing and recording of exchanges.
 */
package almero.connector.commons.http.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import feign.Client;
import feign.FeignException;
import feign.jackson.JacksonDecoder;
import feign.jaxrs.JAXRSContract;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.hc.core5.ssl.SSLContexts;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.TestServer;
import almero.connector.commons.TestServer.Answer;

class FeignApiBuilderTest {
    /**
     * Read through JAX-RS annotations, so get becomes GET /items/{id} and create becomes POST
     * /items with the item as body, both in JSON unless a test switches encoding.
     */
    @javax.ws.rs.Path("/items")
    @Consumes("application/json")
    @Produces("application/json")
    public interface ItemApi {
        @GET
        @javax.ws.rs.Path("/{id}")
        Item get(@PathParam("id") String id);

        @POST
        Item create(Item item);
    }

    /**
     * A single public field, so JSON and XML bind it without accessors.
     */
    public static class Item {
        public String name;
    }

    /**
     * Numbers the issued tokens t1, t2 and so on, so an asserted Bearer value shows which token
     * fetch supplied it.
     */
    private final AtomicInteger tokens = new AtomicInteger();
    private TestServer server;

    /** Answers a token for any path ending in /token, an item for /items and /items/1, and 404 else. */
    private Answer answer(TestServer.Call call) {
        final String path = call.uri().getPath();
        if (path.endsWith("/token"))
            return new Answer(200, "{\"access_token\":\"t" + this.tokens.incrementAndGet() + "\",\"expires_in\":3600}");
        if (path.equals("/items/1") || path.equals("/items"))
            return new Answer(200, call.body().startsWith("<") ? "<Item><name>xml</name></Item>" : "{\"name\":\"one\"}");
        return new Answer(404, "");
    }

    @BeforeEach
    void start() throws Exception {
        this.server = new TestServer(this::answer);
    }

    @AfterEach
    void stop() {
        this.server.close();
    }

    /**
     * Pairs are put after the default URL, so a later "connection.url" pair replaces it. An odd
     * count of arguments runs past the array and throws.
     */
    private ConnectionConfiguration config(String... keysAndValues) {
        final Map<String, String> values = new HashMap<>(Map.of("connection.url", this.server.url()));
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        return new ConnectionConfiguration(values);
    }

    private String lastAuthorization() {
        // Reads the newest recorded call, so it needs at least one call, because an empty list
        // gives index -1.
        return this.server.calls.get(this.server.calls.size() - 1).header("Authorization");
    }

    @Test
    void jsonApiFromConfiguration() {
        final ItemApi api = FeignApiBuilder.create(ItemApi.class, config()).build();
        assertEquals("one", api.get("1").name);
        final Item item = new Item();
        item.name = "new";
        assertEquals("one", api.create(item).name);
        // Index 1 is the POST, after the GET at index 0, and its body must be compact JSON of the
        // item.
        assertEquals("{\"name\":\"new\"}", this.server.calls.get(1).body());
        // A configuration without connection.url must make build fail, not the later call.
        assertThrows(IllegalArgumentException.class,
                () -> FeignApiBuilder.create(ItemApi.class, new ConnectionConfiguration(Map.of())).build());
    }

    @Test
    void basicAuth() {
        FeignApiBuilder.create(ItemApi.class, config("connection.username", "u", "connection.password", "p"))
                .withBasicAuth().build().get("1");
        // The expected value is the Basic scheme for the configured username and password.
        assertEquals("Basic dTpw", lastAuthorization());
        FeignApiBuilder.create(ItemApi.class, config("connection.username", "u")).withBasicAuth().build().get("1");
        // A username with no password must send no Authorization header at all, rather than fail.
        assertNull(lastAuthorization());

        // The same Basic header must appear when auth is set on the plain client builder and the
        // contract and decoder are supplied by hand.
        FeignClientBuilder.create().withBasicAuth(config("connection.username", "u", "connection.password", "p"))
                .build().contract(new JAXRSContract()).decoder(new JacksonDecoder())
                .target(ItemApi.class, this.server.url()).get("1");
        assertEquals("Basic dTpw", lastAuthorization());
    }

    @Test
    void xmlEncodingAndDismiss404() {
        final Item item = new Item();
        item.name = "new";
        assertEquals("xml", FeignApiBuilder.create(ItemApi.class, config()).withXmlEncoding().build().create(item).name);
        // Index 0 is correct because this test's server has seen no earlier call.
        assertEquals("<Item><name>new</name></Item>", this.server.calls.get(0).body());

        // With withDissmiss404, a 404 decodes to null. Without it, the same call throws NotFound.
        assertNull(FeignApiBuilder.create(ItemApi.class, config()).withDissmiss404().build().get("2"));
        assertThrows(FeignException.NotFound.class, () -> FeignApiBuilder.create(ItemApi.class, config()).build().get("2"));
    }

    @Test
    void httpsWithTrustStore(@TempDir Path dir) throws Exception {
        final File store = dir.resolve("store.p12").toFile();
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", "secret", "-alias", "local",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        final HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom()
                .loadKeyMaterial(store, "secret".toCharArray(), "secret".toCharArray()).build()));

        try (TestServer secure = new TestServer(https, this::answer)) {
            // Without a trust store, the self-signed certificate is not trusted, so the handshake
            // fails and the call throws.
            assertThrows(FeignException.class, () -> FeignApiBuilder.create(ItemApi.class,
                    config("connection.url", secure.url())).build().get("1"));
            assertEquals("one", FeignApiBuilder.create(ItemApi.class, config("connection.url", secure.url(),
                    "connection.truststore.path", store.toString(), "connection.truststore.password", "secret"))
                    .build().get("1").name);
        }
    }

    @Test
    void callsGoThroughProxy() {
        FeignApiBuilder.create(ItemApi.class, config("connection.url", "http://remote.invalid:8081",
                "connection.proxy.host", "127.0.0.1", "connection.proxy.port", this.server.url().replaceAll(".*:", "")))
                .build().get("1");
        // remote.invalid never resolves, and a proxied request carries the absolute URL, so seeing
        // this full URI shows the call went through the proxy.
        assertEquals("http://remote.invalid:8081/items/1", this.server.calls.get(0).uri().toString());
    }

    @Test
    void timeoutBoundsCall() throws Exception {
        try (TestServer slow = new TestServer(call -> {
            try {
                // Sleeps six seconds, well past the four-second bound checked below.
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new Answer(200, "{}");
        })) {
            final ItemApi api = FeignApiBuilder.create(ItemApi.class,
                    config("connection.url", slow.url(), "connection.timeout", "100")).build();
            final long start = System.nanoTime();
            assertThrows(FeignException.class, () -> api.get("1"));
            // Finishing under four seconds against a six-second handler shows the configured
            // timeout cut the call short.
            assertTrue(System.nanoTime() - start < 4_000_000_000L);
        }
    }

    @Test
    void closeableApi() {
        final FeignApiBuilder.CloseableApi<ItemApi> closeable =
                FeignApiBuilder.create(ItemApi.class, config()).buildWithClosableHttpClient();
        assertEquals("one", closeable.getApi().get("1").name);
        closeable.close();
        // After close, the same API object must no longer work.
        assertThrows(RuntimeException.class, () -> closeable.getApi().get("1"));
    }

    @Test
    void oauth2TokenFromDefaultOrConfiguredEndpoint() {
        final ItemApi api = FeignApiBuilder.create(ItemApi.class,
                config("connection.oauth.client_id", "id", "connection.oauth.client_secret", "secret")).withOAuth2().build();
        api.get("1");
        api.get("1");
        // Only one token request precedes both item calls. The token is fetched from /oauth2/token
        // under connection.url and reused.
        assertEquals(List.of("/oauth2/token", "/items/1", "/items/1"),
                this.server.calls.stream().map(c -> c.uri().getPath()).toList());
        assertEquals("Bearer t1", lastAuthorization());

        FeignApiBuilder.create(ItemApi.class, config("connection.oauth.client_id", "id",
                "connection.oauth.client_secret", "secret", "connection.oauth.endpoint", this.server.url() + "/auth/token"))
                .withOAuth2().build().get("1");
        // Index 3 follows the three calls above, so the new builder fetched its own token from the
        // configured endpoint, which the counter numbers t2.
        assertEquals("/auth/token", this.server.calls.get(3).uri().getPath());
        assertEquals("Bearer t2", lastAuthorization());
    }

    @Test
    void tokenOrOAuth2() {
        FeignApiBuilder.create(ItemApi.class, config("connection.token", "abc", "connection.oauth.client_id", "id",
                "connection.oauth.client_secret", "secret")).withTokenOrOAuth2Auth().build().get("1");
        // A static connection.token takes priority over OAuth2 credentials and is sent as a bearer
        // token without any token request.
        assertEquals("Bearer abc", lastAuthorization());
        FeignApiBuilder.create(ItemApi.class, config("connection.oauth.client_id", "id",
                "connection.oauth.client_secret", "secret")).withTokenOrOAuth2Auth().build().get("1");
        // Without a static token, OAuth2 supplies t1, the first token this test's server issued.
        assertEquals("Bearer t1", lastAuthorization());
        FeignApiBuilder.create(ItemApi.class, config("connection.oauth.client_id", "id"))
                .withTokenOrOAuth2Auth().build().get("1");
        // An OAuth2 client id without a secret must lead to no Authorization header, not to an
        // exception.
        assertNull(lastAuthorization());
    }

    @Test
    void recordsExchanges(@TempDir Path dir) throws Exception {
        final Path all = dir.resolve("all");
        assertEquals("one", FeignApiBuilder.create(ItemApi.class, config("debug.record_http", all.toString()))
                .build().get("1").name);
        try (var files = Files.list(all)) {
            final String record = Files.readString(files.findFirst().orElseThrow());
            // One file per exchange, holding the method and URL, two empty lines, then the status
            // and response body.
            assertEquals("GET " + this.server.url() + "/items/1\n\n\n200\n{\"name\":\"one\"}\n", record);
        }

        final Path other = dir.resolve("other");
        FeignApiBuilder.create(ItemApi.class, config("debug.record_http", other.toString(),
                "debug.record_http_list", "OtherApi")).build().get("1");
        // When the API name is not in debug.record_http_list, nothing is recorded, and the
        // directory is not even created.
        assertTrue(Files.notExists(other));

        final Path client = dir.resolve("client");
        FeignClientBuilder.create().withClient(new Client.Default(null, null), client.toUri().toString()).build()
                .contract(new JAXRSContract()).decoder(new JacksonDecoder()).target(ItemApi.class, this.server.url()).get("1");
        FeignClientBuilder.create().withClient(new Client.Default(null, null), "").build()
                .contract(new JAXRSContract()).decoder(new JacksonDecoder()).target(ItemApi.class, this.server.url()).get("1");
        try (var files = Files.list(client)) {
            // Only the client given the file URI target wrote here. The second client, with an
            // empty target, adds no file, so the count stays one.
            assertEquals(1, files.count());
        }
    }
}
