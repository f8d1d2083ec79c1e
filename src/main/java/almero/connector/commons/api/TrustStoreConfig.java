package almero.connector.commons.api;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;

/**
 * A trust store file whose certificates are trusted for HTTPS, with its password.
 */
public class TrustStoreConfig {
    @NotNull
    private final Path path;

    @Nullable
    private final String password;

    private TrustStoreConfig(@NotNull Path path, @Nullable String password) {
        this.path = path;
        this.password = password;
    }

    /**
     * Reads connection.truststore.path and connection.truststore.password.
     *
     * @return the trust store, or null without a path, when the JVM's default trust applies
     */
    @Nullable
    public static TrustStoreConfig of(@NotNull ConnectionConfiguration configuration) {
        return configuration.getStringOptional("connection.truststore.path")
                .map(path -> new TrustStoreConfig(Path.of(path),
                        configuration.getStringOptional("connection.truststore.password").orElse(null)))
                .orElse(null);
    }

    @NotNull
    public Path getPath() {
        return this.path;
    }

    @Nullable
    public String getPassword() {
        return this.password;
    }
}
