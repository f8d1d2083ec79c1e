package almero.connector.commons.http.client;

public enum RestOptions {
    /** The client's AuthHandler adds no headers to the request. */
    NO_AUTH,
    /** Parameters go as an application/x-www-form-urlencoded body instead of JSON. */
    FORM_ENCODED
}
