/*
 * Adds an OAuth2 bearer Authorization header to each Feign request. The constructor builds one
 * OAuth2AuthHandler from the builder's endpoint and credentials. It also builds a RestClient that
 * has no handler of its own and whose HTTP client carries only the optional trust store. apply
 * asks the handler for headers, passing that client and a fresh tracing context, and copies
 * whatever comes back onto the request template.
 */
package almero.connector.commons.http.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * Feign interceptor that adds the bearer header of an OAuth2 client-credentials grant. The token
 * is fetched, cached and renewed by {@link OAuth2AuthHandler}.
 */
public class OAuth2FeignInterceptor implements RequestInterceptor {

    @NotNull
    private final OAuth2AuthHandler authHandler;

    @NotNull
    private final RestClient restClient;

    private OAuth2FeignInterceptor(@NotNull Builder builder) {
        // Built once, so every request through this interceptor shares the handler and its cached
        // token. URI.create throws IllegalArgumentException for a malformed endpoint string.
        this.authHandler = OAuth2AuthHandler.builder()
                .endpoint(URI.create(builder.endpoint))
                .clientId(builder.clientId)
                .clientSecret(builder.clientSecret)
                .build();
        // Token calls use this client. It has no AuthHandler and sets no proxy, keep-alive or
        // timeout, only the trust store.
        this.restClient = new RestClient(
                ApacheHttp5ClientBuilder.create().trustStoreConfig(builder.trustStoreConfig).build(), null);
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(RequestTemplate template) {
        // No header is added when no token could be had.
        final List<Pair<String, String>> headers = this.authHandler.authenticationHeaders(
                new TracingContext(UUID.randomUUID().toString()), this.restClient);
        if (headers != null)
            headers.forEach(h -> template.header(h.getLeft(), h.getRight()));
    }

    public static class Builder {
        private String endpoint;
        private String clientId;
        private String clientSecret;
        private TrustStoreConfig trustStoreConfig;

        private Builder() {
        }

        public Builder endpoint(@NotNull String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder clientId(@NotNull String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(@NotNull String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder trustStoreConfig(@Nullable TrustStoreConfig trustStoreConfig) {
            this.trustStoreConfig = trustStoreConfig;
            return this;
        }

        @NotNull
        public OAuth2FeignInterceptor build() {
            // The setters only store values; any check of the endpoint, client id or secret
            // happens when the handler is built in the constructor.
            return new OAuth2FeignInterceptor(this);
        }
    }
}
