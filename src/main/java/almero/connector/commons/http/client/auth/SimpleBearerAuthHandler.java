package almero.connector.commons.http.client.auth;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * Provides static Bearer Token
 */
public class SimpleBearerAuthHandler implements AuthHandler {
    /**
     * Configuration key read by of(configuration). FeignApiBuilder also reads it to choose token
     * auth over OAuth2.
     */
    public static final String TOKEN = "connection.token";

    @NotNull
    private final String token;

    private SimpleBearerAuthHandler(String token) {
        // A null token is rejected at construction, so every header built later carries a value.
        this.token = Objects.requireNonNull(token);
    }

    /**
     * Create an instance of {@link SimpleBearerAuthHandler} with given token.
     *
     * @param token to use as static content
     * @return a dedicated instance of {@link SimpleBearerAuthHandler}
     */
    @NotNull
    public static SimpleBearerAuthHandler of(String token) {
        return new SimpleBearerAuthHandler(token);
    }

    /**
     * Generates a {@link SimpleBearerAuthHandler} using
     * the token from the configuration
     * @param configuration the connection configuration
     * @return A new {@link SimpleBearerAuthHandler}, or null if no token is configured
     */
    @Nullable
    public static SimpleBearerAuthHandler of(@NotNull ConnectionConfiguration configuration) {
        return configuration.getStringOptional(TOKEN)
                .map(SimpleBearerAuthHandler::of)
                .orElse(null);
    }

    @Override
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        // The same header is returned on every call; this handler has no expiry or refresh.
        return Collections.singletonList(Pair.of("Authorization", "Bearer " + this.token));
    }
}
