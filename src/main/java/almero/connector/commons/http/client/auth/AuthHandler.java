package almero.connector.commons.http.client.auth;

import java.util.List;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * Gives the headers that authenticate a request of a {@link RestClient}.
 */
public interface AuthHandler {
    /**
     * @return the headers to add, or null when none could be had
     */
    List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client);

    /**
     * Whether a request answered 401 is sent once more after {@link #reset()}.
     */
    default boolean retryOnUnauthorized() {
        return false;
    }

    /**
     * Drops any cached credentials.
     */
    default void reset() {
    }
}
