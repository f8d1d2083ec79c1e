/*
 * Assembles a closeable Apache HttpClient 5 from optional settings. The setters only store values.
 * build then applies each non-null one, putting TLS trust and connect and socket limits on a
 * pooling connection manager, and the proxy, keep-alive and response timeout on the client
 * builder. The manager is attached last. A trust store that cannot be loaded makes build fail.
 */
package almero.connector.commons.http.feign;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.proxy.Proxy;

/**
 * Builds the Apache HttpClient 5 behind a Feign client. Every setting left null keeps the
 * client's default.
 */
public final class ApacheHttp5ClientBuilder {
    private TrustStoreConfig trustStoreConfig;
    private Proxy proxy;
    private Long keepAlive;
    private Long timeout;

    private ApacheHttp5ClientBuilder() {
    }

    @NotNull
    public static ApacheHttp5ClientBuilder create() {
        return new ApacheHttp5ClientBuilder();
    }

    @NotNull
    public ApacheHttp5ClientBuilder trustStoreConfig(@Nullable TrustStoreConfig trustStoreConfig) {
        this.trustStoreConfig = trustStoreConfig;
        return this;
    }

    @NotNull
    public ApacheHttp5ClientBuilder proxy(@Nullable Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    /**
     * @param keepAlive how long an idle connection is kept for reuse, in milliseconds
     */
    @NotNull
    public ApacheHttp5ClientBuilder keepAlive(@Nullable Long keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /**
     * @param timeout bound of connecting and of waiting for the answer, in milliseconds
     */
    @NotNull
    public ApacheHttp5ClientBuilder timeout(@Nullable Long timeout) {
        this.timeout = timeout;
        return this;
    }

    @NotNull
    public CloseableHttpClient build() {
        // Two builders are filled side by side: the connection manager takes the TLS and
        // connection settings, the client builder takes the rest, and both are joined at the end
        // of build.
        final PoolingHttpClientConnectionManagerBuilder connections = PoolingHttpClientConnectionManagerBuilder.create();
        final HttpClientBuilder builder = HttpClients.custom();
        if (this.trustStoreConfig != null) {
            final String password = this.trustStoreConfig.getPassword();
            try {
                // The SSL context is built from the store file alone. A null password is passed on
                // as a null char array instead of an empty one.
                connections.setTlsSocketStrategy(new DefaultClientTlsStrategy(SSLContexts.custom()
                        .loadTrustMaterial(this.trustStoreConfig.getPath().toFile(),
                                password == null ? null : password.toCharArray())
                        .build()));
            } catch (IOException | GeneralSecurityException e) {
                // An unreadable file, a wrong password or a damaged store each fail build with
                // IllegalStateException, naming the path and keeping the cause.
                throw new IllegalStateException("Cannot load trust store " + this.trustStoreConfig.getPath(), e);
            }
        }
        if (this.proxy != null)
            builder.setProxy(new HttpHost(this.proxy.getHost(), this.proxy.getPort()));
        if (this.keepAlive != null) {
            final TimeValue keepAlive = TimeValue.ofMilliseconds(this.keepAlive);
            // The strategy returns the same value whatever the response says, so 30000 keeps every
            // idle connection for 30 seconds.
            builder.setKeepAliveStrategy((response, context) -> keepAlive);
        }
        if (this.timeout != null) {
            // One value bounds three waits: connecting, socket reads and the wait for the
            // response. A value of 5000 gives each of them 5 seconds.
            final Timeout limit = Timeout.ofMilliseconds(this.timeout);
            connections.setDefaultConnectionConfig(ConnectionConfig.custom()
                    .setConnectTimeout(limit).setSocketTimeout(limit).build());
            builder.setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(limit).build());
        }
        // The manager is built only after its TLS strategy and connection config are set, so both
        // take effect.
        return builder.setConnectionManager(connections.build()).build();
    }
}
