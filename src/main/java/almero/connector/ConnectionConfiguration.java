package almero.connector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The connection settings that a connector hands in, as a key to value map.
 */
public class ConnectionConfiguration {
    @NotNull
    private final Map<String, String> values;

    public ConnectionConfiguration(@NotNull Map<String, String> values) {
        this.values = values;
    }

    @NotNull
    public Optional<String> getStringOptional(@NotNull String key) {
        return Optional.ofNullable(this.values.get(key));
    }

    /**
     * A value that is not a number fails with NumberFormatException.
     */
    @NotNull
    public Optional<Long> getLongOptional(@NotNull String key) {
        return getStringOptional(key).map(String::trim).map(Long::valueOf);
    }

    /**
     * Comma-separated values, trimmed, e.g. "a, b" gives [a, b]; an empty list when the key is absent.
     */
    @NotNull
    public List<String> getList(@NotNull String key) {
        return getStringOptional(key)
                .map(s -> Arrays.stream(s.split(",")).map(String::trim).filter(v -> !v.isEmpty())
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
