/*
 * Supplies an Authorization header by running the OAuth2 client-credentials grant against a token
 * endpoint and caching the bearer token it gets back. The builder gathers the endpoint, client id,
 * secret, optional scope and optional resource, either from connection configuration or from
 * setters. The constructor turns the id and secret into a fixed Basic header for the token call.
 * authenticationHeaders returns the cached header while it is unexpired, and otherwise posts a
 * form-encoded request through the given RestClient. reset drops the cache so the next call
 * fetches a new token.
 */
package almero.connector.commons.http.client.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestOptions;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

public class OAuth2AuthHandler implements AuthHandler {
    @NotNull
    private final URI endpoint;

    @NotNull
    private final List<Pair<String, String>> clientCredentials;

    @Nullable
    private final List<String> scope;

    @Nullable
    private final String resource;

    /**
     * The cached bearer header and its expiry are set together and cleared together, so both being
     * non-null means a token was fetched.
     */
    @Nullable
    private List<Pair<String, String>> token;

    @Nullable
    private Instant expiresAt;

    private OAuth2AuthHandler(@NotNull Builder builder) {
        this.endpoint = Objects.requireNonNull(builder.endpoint, "endpoint");
        // The token call authenticates with HTTP Basic over clientId:clientSecret in UTF-8; for id
        // "id" and secret "secret" the header is "Basic aWQ6c2VjcmV0". A null id or secret fails
        // here with NullPointerException, though build already rejects both.
        String creds = Objects.requireNonNull(builder.clientId, "clientId") + ":"
                + Objects.requireNonNull(builder.clientSecret, "clientSecret");
        String basic = "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
        this.clientCredentials = Collections.singletonList(Pair.of("Authorization", basic));
        this.scope = builder.scope;
        this.resource = builder.resource;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        // The token is reused only while its expiry is strictly in the future; at or past that
        // instant a new one is requested.
        if (this.token != null && this.expiresAt != null && this.expiresAt.isAfter(Instant.now()))
            return this.token;

        final RestRequest<OAuth2AccessTokenResponse> request = RestRequest.builder(OAuth2AccessTokenResponse.class)
                .ctx(ctx)
                .base(this.endpoint)
                .headers(this.clientCredentials)
                .options(RestOptions.NO_AUTH, RestOptions.FORM_ENCODED)
                .build();

        final Map<String, String> params = new HashMap<>();
        params.put("grant_type", "client_credentials");
        // Scopes are sent as one space-separated value, so ["read", "write"] becomes "read write".
        if (this.scope != null)
            params.put("scope", String.join(" ", this.scope));
        if (this.resource != null)
            params.put("resource", this.resource);

        // The clock is read before the POST, so the expiry counts from before the request: with
        // expires_in 3600 and now at 10:00:00, the token is reused until 11:00:00.
        final Instant now = Instant.now();
        final OAuth2AccessTokenResponse response = client.post(request, params);
        if (response != null) {
            this.token = Collections.singletonList(Pair.of("Authorization", "Bearer " + response.getAccessToken()));
            this.expiresAt = now.plusSeconds(response.getExpiresIn());
        } else
            this.reset();

        // After a null response the cache was reset, so this returns null rather than an old
        // token.
        return this.token;
    }

    @Override
    public boolean retryOnUnauthorized() {
        return true;
    }

    /**
     * Clears the cached token and expiry so the next authenticationHeaders call posts for a fresh
     * token.
     */
    @Override
    public void reset() {
        this.token = null;
        this.expiresAt = null;
    }

    public static class Builder {
        private URI endpoint;
        private String clientId;
        private String clientSecret;
        private List<String> scope;
        private String resource;

        private Builder() {
        }

        /**
         * Copies only the keys that are present, so a missing key leaves any earlier setter value
         * in place, and later setters still override. Resource is not read here. A malformed
         * endpoint fails at once with RestClientConfigException wrapping the URISyntaxException.
         */
        public Builder configuration(@NotNull ConnectionConfiguration configuration) {
            configuration.getStringOptional("connection.oauth.endpoint")
                    .ifPresent((endpoint) -> {
                        try {
                            this.endpoint = new URI(endpoint);
                        } catch (URISyntaxException e) {
                            throw new RestClientConfigException("Invalid OAuth2 endpoint URI", e);
                        }
                    });
            configuration.getStringOptional("connection.oauth.client_id").ifPresent(id -> this.clientId = id);
            configuration.getStringOptional("connection.oauth.client_secret").ifPresent(secret -> this.clientSecret = secret);
            // The scope string is split on single spaces, so "a b" gives two scopes and a doubled
            // space yields an empty entry.
            configuration.getStringOptional("connection.oauth.scope").map(s -> Arrays.asList(s.split(" ")))
                    .ifPresent(scope -> this.scope = scope);
            return this;
        }

        public Builder endpoint(URI uri) {
            this.endpoint = uri;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder scope(List<String> scope) {
            this.scope = scope;
            return this;
        }

        public Builder scope(String... scope) {
            this.scope = Arrays.asList(scope);
            return this;
        }

        public Builder resource(String resource) {
            this.resource = resource;
            return this;
        }

        @Nullable
        public OAuth2AuthHandler build() {
            if (endpoint == null)
                throw new RestClientConfigException("OAuth2 endpoint URI is required");
            if (clientId == null)
                throw new RestClientConfigException("Client ID is required");
            if (clientSecret == null)
                throw new RestClientConfigException("Client secret is required");

            return new OAuth2AuthHandler(this);
        }
    }
}
