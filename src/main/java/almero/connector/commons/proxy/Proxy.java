/*
 * Holds the host and port of an HTTP proxy, read from connection.proxy.* settings by its builder.
 * build gives null when no host is configured.
 */
package almero.connector.commons.proxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;

/**
 * An HTTP proxy that carries every request.
 */
public class Proxy {
    @NotNull
    private final String host;

    /** -1 for the scheme's default port. */
    private final int port;

    private Proxy(@NotNull String host, int port) {
        this.host = host;
        this.port = port;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public static class Builder {
        private String host;
        private int port = -1;

        private Builder() {
        }

        /**
         * Reads connection.proxy.host and connection.proxy.port.
         */
        public Builder configuration(@NotNull ConnectionConfiguration configuration) {
            configuration.getStringOptional("connection.proxy.host").ifPresent(host -> this.host = host);
            // The port is read through Long.valueOf after trimming, so " 8080 " becomes 8080 and a
            // non-number throws NumberFormatException. An absent key keeps -1 or any port set
            // earlier.
            configuration.getLongOptional("connection.proxy.port").ifPresent(port -> this.port = port.intValue());
            return this;
        }

        /**
         * @return the proxy, or null without a host
         */
        @Nullable
        public Proxy build() {
            // An empty host counts as none, so callers must expect null and send requests without
            // a proxy.
            return this.host == null || this.host.isEmpty() ? null : new Proxy(this.host, this.port);
        }
    }
}
