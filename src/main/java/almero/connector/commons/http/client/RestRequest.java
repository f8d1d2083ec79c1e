/*
 * Holds everything RestClient needs for one call. T is the type the JSON answer is read into, with
 * an optional tracing context whose id tags log lines, the target URI, fixed headers and option
 * flags. Requests are made only through Builder, whose setters return the builder for chaining.
 * build hands the builder itself to the private constructor, which copies its fields.
 */
package almero.connector.commons.http.client;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * A request of a {@link RestClient}, whose JSON answer is read into the type T.
 */
public class RestRequest<T> {
    @NotNull
    private final Class<T> type;
    @Nullable
    private final TracingContext ctx;
    @NotNull
    private final URI base;
    @NotNull
    private final List<Pair<String, String>> headers;
    @NotNull
    private final Set<RestOptions> options;

    /**
     * The fields are taken as they stand, with no checks for a missing base or type.
     */
    private RestRequest(@NotNull Builder<T> builder) {
        this.type = builder.type;
        this.ctx = builder.ctx;
        this.base = builder.base;
        this.headers = builder.headers;
        this.options = builder.options;
    }

    @NotNull
    public static <T> Builder<T> builder(@NotNull Class<T> type) {
        return new Builder<>(type);
    }

    @NotNull
    public Class<T> getType() {
        return this.type;
    }

    @Nullable
    public TracingContext getCtx() {
        return this.ctx;
    }

    @NotNull
    public URI getBase() {
        return this.base;
    }

    @NotNull
    public List<Pair<String, String>> getHeaders() {
        return this.headers;
    }

    @NotNull
    public Set<RestOptions> getOptions() {
        return this.options;
    }

    public static class Builder<T> {
        private final Class<T> type;
        private TracingContext ctx;
        private URI base;
        /**
         * Without a call to headers, the request carries an empty header list.
         */
        private List<Pair<String, String>> headers = Collections.emptyList();
        /**
         * Starts empty, so a request with no options gets auth headers (when the client has a
         * handler) and a JSON body.
         */
        private Set<RestOptions> options = EnumSet.noneOf(RestOptions.class);

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> ctx(TracingContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder<T> base(URI base) {
            this.base = base;
            return this;
        }

        public Builder<T> headers(List<Pair<String, String>> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Each call adds to the set, so options(NO_AUTH) followed by options(FORM_ENCODED) keeps
         * both, and a repeated option is stored once.
         */
        public Builder<T> options(RestOptions... options) {
            this.options.addAll(Arrays.asList(options));
            return this;
        }

        public RestRequest<T> build() {
            return new RestRequest<>(this);
        }
    }
}
