package almero.connector.commons.log;

/**
 * Carries the id that log lines of one call are tagged with.
 */
public class TracingContext {
    private final String id;

    public TracingContext(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
