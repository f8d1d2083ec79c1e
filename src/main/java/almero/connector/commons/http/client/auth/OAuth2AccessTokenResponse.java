package almero.connector.commons.http.client.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON answer of an OAuth2 token endpoint.
 */
public class OAuth2AccessTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;

    /** Lifetime of the token in seconds. */
    @JsonProperty("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return this.accessToken;
    }

    public long getExpiresIn() {
        return this.expiresIn;
    }
}
