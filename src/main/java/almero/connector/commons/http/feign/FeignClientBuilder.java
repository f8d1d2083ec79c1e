/*
 * Thin fluent wrapper over a single Feign.Builder for setting logging, the HTTP client, optional
 * recording and auth interceptors. Each method changes the wrapped builder directly, and build()
 * returns that same instance, so later calls on this wrapper still change it. Client setters
 * replace one another, while interceptors accumulate in call order.
 */
package almero.connector.commons.http.feign;

import feign.Client;
import feign.Feign;
import feign.Logger;
import feign.RequestInterceptor;
import feign.auth.BasicAuthRequestInterceptor;
import feign.hc5.ApacheHttp5Client;
import feign.slf4j.Slf4jLogger;

import java.net.URI;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;

public final class FeignClientBuilder {

    private final Feign.Builder builder;

    private FeignClientBuilder() {
        this.builder = Feign.builder();
    }

    @NotNull
    public static FeignClientBuilder create() {
        return new FeignClientBuilder();
    }

    @NotNull
    public FeignClientBuilder withLogging(@NotNull Class<?> loggerClass) {
        // Defaults to BASIC level with an SLF4J logger named after the given class.
        return withLogging(loggerClass, Logger.Level.BASIC);
    }

    @NotNull
    public FeignClientBuilder withLogging(@NotNull Class<?> loggerClass, @NotNull Logger.Level level) {
        return withLogging(new Slf4jLogger(loggerClass), level);
    }

    @NotNull
    public FeignClientBuilder withLogging(@NotNull Logger logger, @NotNull Logger.Level level) {
        this.builder
                .logger(logger)
                .logLevel(level);

        return this;
    }

    @NotNull
    public FeignClientBuilder withHttpClient(@NotNull HttpClient httpClient) {
        this.builder.client(new ApacheHttp5Client(httpClient));

        return this;
    }

    @NotNull
    public FeignClientBuilder withClient(@NotNull Client client) {
        this.builder.client(client);

        return this;
    }

    @NotNull
    public FeignClientBuilder withRecordingClient(@NotNull Client client, @NotNull String recordingPath) {
        // The path is parsed as a URI, so it must be an absolute URI with a file scheme; a plain
        // filesystem path fails in Path.of. Unlike FeignApiBuilder, no API list is passed to the
        // recording client.
        this.builder.client(new RecordingFeignClient(client, Path.of(URI.create(recordingPath))));

        return this;
    }

    @NotNull
    public FeignClientBuilder withClient(@NotNull Client client, @Nullable String recordingPath) {
        // A null or empty recording path falls back to the plain client.
        if (StringUtils.isEmpty(recordingPath)) {
            return withClient(client);
        } else {
            return withRecordingClient(client, recordingPath);
        }
    }

    @NotNull
    public FeignClientBuilder withBasicAuth(@NotNull ConnectionConfiguration configuration) {
        // Reads fixed username and password keys; both must be present, or no interceptor is
        // added.
        configuration.getStringOptional("connection.username").flatMap(
                user -> configuration.getStringOptional("connection.password").map(
                        pass -> new BasicAuthRequestInterceptor(user, pass))
        ).ifPresent(builder::requestInterceptor);

        return this;
    }

    @NotNull
    public FeignClientBuilder withAuthInterceptor(@NotNull RequestInterceptor interceptor) {
        this.builder.requestInterceptor(interceptor);

        return this;
    }

    @NotNull
    public Feign.Builder build() {
        return builder;
    }
}
