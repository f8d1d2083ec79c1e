/*
 * Adds a fixed "Authorization: Bearer <token>" header to every Feign request it is applied to; the
 * token must be non-null at construction and never changes.
 */
package almero.connector.commons.http.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BearerAuthInterceptor implements RequestInterceptor {

    @NotNull
    private final String token;

    public BearerAuthInterceptor(@NotNull String token) {
        this.token = Objects.requireNonNull(token, "token must not be null");
    }

    @Override
    public void apply(RequestTemplate template) {
        template.header("Authorization", "Bearer " + token);
    }
}
