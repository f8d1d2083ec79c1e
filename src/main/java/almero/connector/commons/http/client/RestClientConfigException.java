package almero.connector.commons.http.client;

/**
 * A REST client or auth handler was configured with missing or invalid settings.
 */
public class RestClientConfigException extends RuntimeException {
    public RestClientConfigException(String message) {
        super(message);
    }

    public RestClientConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
