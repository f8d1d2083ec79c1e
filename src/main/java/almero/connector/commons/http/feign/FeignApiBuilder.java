/*
 * Assembles a Feign client for an API interface from connection configuration. By default it uses
 * JAX-RS annotations, Jackson JSON with unknown properties ignored, and an Apache HTTP 5 client.
 * Configuration key names can be overridden, but the with...Auth methods read those keys
 * immediately and append request interceptors, so key overrides must come before the auth calls
 * that use them. build() reads the endpoint, applies the collected settings and an optional
 * timeout, and targets the interface. The default client supplier records the underlying HTTP
 * client so callers can close it afterwards, directly or through CloseableApi.
 */
package almero.connector.commons.http.feign;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import feign.Client;
import feign.Contract;
import feign.Feign;
import feign.Logger;
import feign.Request;
import feign.RequestInterceptor;
import feign.ResponseInterceptor;
import feign.auth.BasicAuthRequestInterceptor;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.hc5.ApacheHttp5Client;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.jaxrs.JAXRSContract;
import feign.slf4j.Slf4jLogger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.auth.SimpleBearerAuthHandler;
import almero.connector.commons.proxy.Proxy;

/**
 * Build Api with Feign.
 *
 * @param <T> the apiClass
 *
 * This builder create feign client and add the previous requested authentication.
 * Use this builder instead of Feign.builder().
 */
public class FeignApiBuilder<T> {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(FeignApiBuilder.class);

    private final Class<T> apiClass;
    private final ConnectionConfiguration configuration;
    /**
     * Interceptors are handed to Feign in the order they were added.
     */
    private final List<RequestInterceptor> requestsInterceptors = new ArrayList<>();
    private final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

    /**
     * Kept as a field and reused, so a second build() reapplies every setting to the same Feign
     * builder.
     */
    private Feign.Builder feignBuilder = Feign.builder();

    // basic keys
    private String endpointKey = "connection.url";

    // Basic auth keys
    private String basicAuthUsernameKey = "connection.username";
    private String basicAuthPasswordKey = "connection.password";

    // OAuth2 keys
    private String oAuthUrlKey = "connection.oauth.endpoint";
    private String oauthClientIdKey = "connection.oauth.client_id";
    private String oauthClientSecretKey = "connection.oauth.client_secret";
    /**
     * Appended to the endpoint value when no separate OAuth token URL is configured.
     */
    private String defaultOAuthPath = "/oauth2/token";

    // recording keys
    private String recordPathKey = "debug.record_http";
    private String recordApiListKey = "debug.record_http_list";

    // default configuration
    private Contract contract = new JAXRSContract();
    private Encoder encoder = new JacksonEncoder(defaultJsonMapping());
    private Decoder decoder = new JacksonDecoder(defaultJsonMapping());
    /**
     * Called only inside build(), so the default client reads its trust store, proxy, keep-alive
     * and timeout settings at that point.
     */
    private Supplier<Client> clientSupplier = this::defaultClient;
    private Logger.Level logLevel = Logger.Level.BASIC;
    private Slf4jLogger logger;

    /**
     * Set only by defaultClient; it stays null before build() or when a custom client supplier is
     * used.
     */
    private Closeable closeableHttpClient;
    private boolean dismiss404 = false;

    private FeignApiBuilder(Class<T> apiClass, ConnectionConfiguration configuration) {
        this.apiClass = apiClass;
        this.configuration = configuration;
        this.logger = new Slf4jLogger(apiClass);
    }

    /**
     * Starts the creation of the API.
     *
     * @param apiClass      the API to create
     * @param configuration the connection configuration
     */
    public static <T> FeignApiBuilder<T> create(Class<T> apiClass, ConnectionConfiguration configuration) {
        return new FeignApiBuilder<>(apiClass, configuration);
    }

    /**
     * Build the api.
     * @return the API
     */
    public T build() {
        // A missing or empty endpoint fails with IllegalArgumentException before any client is
        // created.
        final String endpoint = configuration.getStringOptional(endpointKey)
                .filter(e -> !e.isEmpty())
                .orElseThrow(() -> new IllegalArgumentException("Endpoint must be defined"));

        // Each build() calls the client supplier again; with the default supplier that opens a new
        // HTTP client and overwrites the stored closeable. The optional connection.timeout, in
        // milliseconds, then becomes both the connect and the read timeout, with redirects
        // followed, so 5000 gives five seconds for each.
        this.feignBuilder = this.feignBuilder
                .client(clientSupplier.get())
                .contract(contract)
                .encoder(encoder)
                .decoder(decoder)
                .requestInterceptors(requestsInterceptors)
                .responseInterceptors(responseInterceptors)
                .logger(logger)
                .logLevel(logLevel);

        // Feign's own options replace the HTTP client's timeouts on every call.
        configuration.getLongOptional("connection.timeout").ifPresent(t -> feignBuilder.options(
                new Request.Options(t, TimeUnit.MILLISECONDS, t, TimeUnit.MILLISECONDS, true)));

        // When enabled, Feign returns an empty result for 404 responses instead of raising an
        // error.
        if (dismiss404) {
            feignBuilder.dismiss404();
        }

        return feignBuilder.target(apiClass, endpoint);
    }

    /**
     * Starts the creation of the Api and returns it with the httpClient.
     *
     * @return a CloseableApi with api and its closable httpClient.
     */
    public CloseableApi<T> buildWithClosableHttpClient() {
        // The closeable is read after build() so it refers to the client just created; it is null
        // if a custom supplier was set.
        T api = build();
        return new CloseableApi<>(api, closeableHttpClient);
    }

    /**
     * A FeignApi with its httpClient.
     *
     * @param <T> the api type
     *
     * | MUST close the httpClient when finish using the method
     */
    public static class CloseableApi<T> {

        private final T api;
        private final Closeable closeableHttpClient;

        public CloseableApi(T api, Closeable closeableHttpClient) {
            this.api = api;
            this.closeableHttpClient = closeableHttpClient;
        }

        public T getApi() {
            return api;
        }

        public Closeable getCloseableHttpClient() {
            return closeableHttpClient;
        }

        /**
         * Method to close the {@link #closeableHttpClient}.
         */
        public void close() {
            // A null client is skipped, and an IOException is logged and swallowed, so close()
            // throws no checked exception; the log line does not carry the exception itself.
            try {
                if (getCloseableHttpClient() != null) {
                    getCloseableHttpClient().close();
                }
            } catch (IOException e) {
                LOG.warn("Could not close current connection");
            }
        }
    }

    /**
     * HttpClient used by default.
     *
     * @return HttpClient.
     */
    @NotNull
    private Client defaultClient() {
        // Unset keep-alive and timeout values are passed to the client builder as null. The raw
        // client is stored for later closing before it is wrapped.
        CloseableHttpClient httpClient = ApacheHttp5ClientBuilder.create()
                .trustStoreConfig(TrustStoreConfig.of(this.configuration))
                .proxy(Proxy.builder().configuration(configuration).build())
                .keepAlive(configuration.getLongOptional("connection.keep_alive").orElse(null))
                .timeout(configuration.getLongOptional("connection.timeout").orElse(null))
                .build();
        this.closeableHttpClient = httpClient;

        Client client = new ApacheHttp5Client(httpClient);
        String recordPath = configuration.getStringOptional(recordPathKey).orElse(null);
        List<String> recordApiList = configuration.getList(recordApiListKey);
        // Recording wraps the HTTP client only when the record path is non-empty, and the
        // configured API list is passed along with it.
        if (!StringUtils.isEmpty(recordPath)) {
            client = new RecordingFeignClient(client, Path.of(recordPath), recordApiList);
        }
        return client;
    }

    /**
     * Use configuration to add basic auth.
     *
     * @return this
     */
    public FeignApiBuilder<T> withBasicAuth() {
        // An interceptor is added only when both username and password are present; if either is
        // missing nothing is added and no error is raised.
        configuration.getStringOptional(basicAuthUsernameKey).flatMap(
                user -> configuration.getStringOptional(basicAuthPasswordKey).map(
                        pass -> new BasicAuthRequestInterceptor(user, pass))
        ).ifPresent(requestsInterceptors::add);

        return this;
    }

    /**
     * Use configuration to add token auth or OAuth2.
     *
     * @return this
     */
    public FeignApiBuilder<T> withTokenOrOAuth2Auth() {
        // The presence of the token key alone selects bearer auth, even if OAuth keys are also
        // set; otherwise OAuth2 is tried.
        if (configuration.getStringOptional(SimpleBearerAuthHandler.TOKEN).isPresent()) {
            return withTokenAuth();
        } else {
            return withOAuth2();
        }
    }

    /**
     * Use configuration to add token auth.
     *
     * @return this
     */
    public FeignApiBuilder<T> withTokenAuth() {
        Optional<String> token = configuration.getStringOptional(SimpleBearerAuthHandler.TOKEN);
        token.ifPresent(s -> requestsInterceptors.add(new BearerAuthInterceptor(s)));

        return this;
    }

    /**
     * Use key configuration to add OAuth2.<br>
     *
     * @return this
     */
    public FeignApiBuilder<T> withOAuth2() {
        // The token URL is the OAuth URL value when non-empty, otherwise the endpoint value plus
        // the default path, joined without adjusting slashes: an endpoint ending in "/api" gives
        // ".../api/oauth2/token", and one ending in "/api/" gives ".../api//oauth2/token". This
        // runs before the credential check, so with neither URL set it throws even when no client
        // credentials are configured.
        String tokenEndpoint = configuration.getStringOptional(oAuthUrlKey)
                .filter(StringUtils::isNotEmpty)
                .orElseGet(() -> {
                    final String endpoint = configuration.getStringOptional(endpointKey)
                            .filter(e -> !e.isEmpty())
                            .orElseThrow(() -> new IllegalArgumentException("Endpoint must be defined"));

                    return endpoint + defaultOAuthPath;
                });

        final Optional<String> clientId = configuration.getStringOptional(oauthClientIdKey);
        final Optional<String> clientSecret = configuration.getStringOptional(oauthClientSecretKey);

        // A missing id or secret only logs a warning and leaves the API without OAuth2
        // authentication. The token interceptor gets the same trust-store settings as the default
        // HTTP client.
        if (clientId.isPresent() && clientSecret.isPresent()) {

            requestsInterceptors.add(OAuth2FeignInterceptor.builder()
                    .endpoint(tokenEndpoint)
                    .clientId(clientId.get())
                    .clientSecret(clientSecret.get())
                    .trustStoreConfig(TrustStoreConfig.of(this.configuration))
                    .build());

        } else {
            LOG.warn("No valid OAuth configuration");
        }

        return this;
    }

    /**
     * Add custom request interceptor.
     *
     * @param requestInterceptor to add
     * @return this
     */
    public FeignApiBuilder<T> withRequestInterceptor(RequestInterceptor requestInterceptor) {
        requestsInterceptors.add(requestInterceptor);
        return this;
    }

    /**
     * Add custom response interceptor.
     *
     * @param responseInterceptor to add
     * @return this
     */
    public FeignApiBuilder<T> withResponseInterceptor(ResponseInterceptor responseInterceptor) {
        responseInterceptors.add(responseInterceptor);
        return this;
    }

    /**
     * Key setters only change which configuration key is read later; they do not affect
     * interceptors that were already added.
     */
    public FeignApiBuilder<T> withEndpointKey(String endpointKey) {
        this.endpointKey = endpointKey;
        return this;
    }

    public FeignApiBuilder<T> withBasicAuthUsernameKey(String basicAuthUsernameKey) {
        this.basicAuthUsernameKey = basicAuthUsernameKey;
        return this;
    }

    public FeignApiBuilder<T> withBasicAuthPasswordKey(String basicAuthPasswordKey) {
        this.basicAuthPasswordKey = basicAuthPasswordKey;
        return this;
    }

    public FeignApiBuilder<T> withDefaultOAuthPath(String defaultOAuthPath) {
        this.defaultOAuthPath = defaultOAuthPath;
        return this;
    }

    public FeignApiBuilder<T> withOauthClientIdKey(String oauthClientIdKey) {
        this.oauthClientIdKey = oauthClientIdKey;
        return this;
    }

    public FeignApiBuilder<T> withOauthClientSecretKey(String oauthClientSecretKey) {
        this.oauthClientSecretKey = oauthClientSecretKey;
        return this;
    }

    public FeignApiBuilder<T> withOAuthUrlKey(String oAuthUrlKey) {
        this.oAuthUrlKey = oAuthUrlKey;
        return this;
    }

    public FeignApiBuilder<T> withRecordPathKey(String recordPathKey) {
        this.recordPathKey = recordPathKey;
        return this;
    }

    public FeignApiBuilder<T> withRecordApiListKey(String recordApiListKey) {
        this.recordApiListKey = recordApiListKey;
        return this;
    }

    /**
     * Replaces the default JAX-RS contract.
     *
     * @param contract to add
     * @return this
     */
    public FeignApiBuilder<T> withContract(Contract contract) {
        // Contract, codec, client supplier, log level and logger changes take effect at the next
        // build().
        this.contract = contract;
        return this;
    }

    public FeignApiBuilder<T> withEncoder(Encoder encoder) {
        this.encoder = encoder;
        return this;
    }

    public FeignApiBuilder<T> withDecoder(Decoder decoder) {
        this.decoder = decoder;
        return this;
    }

    public FeignApiBuilder<T> withClientSupplier(Supplier<Client> clientSupplier) {
        this.clientSupplier = clientSupplier;
        return this;
    }

    public FeignApiBuilder<T> withLogLevel(Logger.Level logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /**
     * Enables dismiss 404 for not found urls.
     *
     * @return this
     */
    public FeignApiBuilder<T> withDissmiss404() {
        this.dismiss404 = true;
        return this;
    }

    /**
     * Change log classs, default apiClass.
     *
     * @param logger the logger to use
     * @return this
     */
    public FeignApiBuilder<T> withLogger(Slf4jLogger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * Enables configuration for xml.
     *
     * @return this
     */
    public FeignApiBuilder<T> withXmlEncoding() {
        // Encoder and decoder share one XML mapper with the same lenient settings as the JSON
        // default; a later withEncoder or withDecoder still replaces either one.
        var xmlMapper = defaultXmlMapping();
        this.encoder = new JacksonEncoder(xmlMapper);
        this.decoder = new JacksonDecoder(xmlMapper);
        return this;
    }

    private static ObjectMapper defaultXmlMapping() {
        return XmlMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .addModule(new Jdk8Module())
                .build();
    }

    /**
     * Each call creates a new mapper, so the default encoder and decoder do not share one. Unknown
     * properties are ignored, and the Jdk8 module handles Optional types.
     */
    private static ObjectMapper defaultJsonMapping() {
        return JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .addModule(new Jdk8Module())
                .build();
    }

    /**
     * Returns null until build() has run with the default client supplier.
     */
    public Closeable getCloseableHttpClient() {
        return closeableHttpClient;
    }
}
