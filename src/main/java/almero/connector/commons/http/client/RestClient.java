/*
 * Posts a parameter map to a URI and reads the JSON answer into the request's type. post works out
 * whether auth applies and calls send, which builds the HttpPost: the request's own headers, then
 * the handler's headers, then a form or JSON body. send returns the status code and the body text.
 * post retries once after a 401 when the handler allows it, accepts only 2xx answers and parses
 * the body. A failed exchange, a non-2xx status or an empty body each give null, and each failure
 * logs a warning tagged with the context id.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import almero.connector.commons.http.client.auth.AuthHandler;
import almero.connector.commons.util.Pair;

/**
 * Sends JSON or form requests over an Apache HttpClient and reads their JSON answers. Unless a
 * request has {@link RestOptions#NO_AUTH}, the headers of the client's AuthHandler go on it.
 */
public class RestClient {
    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    /**
     * Shared by all instances and set to skip unknown JSON fields, so an answer with extra fields
     * such as token_type still maps onto a type that lacks them.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .build();

    @NotNull
    private final HttpClient httpClient;

    @Nullable
    private final AuthHandler authHandler;

    public RestClient(@NotNull HttpClient httpClient, @Nullable AuthHandler authHandler) {
        this.httpClient = httpClient;
        this.authHandler = authHandler;
    }

    /**
     * Posts the params to the request's base URI.
     *
     * @return the answer, or null when the call failed, was not a success or had no body
     */
    @Nullable
    public <T> T post(@NotNull RestRequest<T> request, @NotNull Map<String, String> params) {
        final String id = request.getCtx() == null ? null : request.getCtx().getId();
        // With no handler, or with NO_AUTH on the request, send gets false and never asks for auth
        // headers.
        final boolean auth = this.authHandler != null && !request.getOptions().contains(RestOptions.NO_AUTH);
        try {
            Pair<Integer, String> answer = send(request, params, auth);
            // A 401 may come from an expired token: the handler drops it and the call is sent once more.
            if (answer.getLeft() == 401 && auth && this.authHandler.retryOnUnauthorized()) {
                this.authHandler.reset();
                // The retry asks the handler for headers again after reset. It happens only once:
                // a second 401 falls through to the status check below and gives null.
                answer = send(request, params, true);
            }
            // Only 200 to 299 count as success: a 204 passes, while a 301 or a 401 is logged and
            // gives null.
            if (answer.getLeft() < 200 || answer.getLeft() >= 300) {
                LOG.warn("[{}] POST {} answered {}: {}", id, request.getBase(), answer.getLeft(), answer.getRight());
                return null;
            }
            // An empty body, such as a 204 with no content, gives null instead of a parse error.
            // Malformed JSON throws a Jackson exception, which is an IOException and is caught
            // below.
            return answer.getRight().isEmpty() ? null : MAPPER.readValue(answer.getRight(), request.getType());
        } catch (IOException e) {
            LOG.warn("[{}] POST {} failed", id, request.getBase(), e);
            return null;
        }
    }

    @NotNull
    private Pair<Integer, String> send(RestRequest<?> request, Map<String, String> params, boolean auth)
            throws IOException {
        final HttpPost post = new HttpPost(request.getBase());
        request.getHeaders().forEach(h -> post.addHeader(h.getLeft(), h.getRight()));
        if (auth) {
            // The handler also gets this client, which it may use for its own calls. A null list
            // sends the request without auth headers.
            final List<Pair<String, String>> headers = this.authHandler.authenticationHeaders(request.getCtx(), this);
            if (headers != null)
                headers.forEach(h -> post.addHeader(h.getLeft(), h.getRight()));
        }
        // FORM_ENCODED sends the params as UTF-8 name=value pairs. Otherwise they become one JSON
        // object, so {a=b} is sent as {"a":"b"}.
        post.setEntity(request.getOptions().contains(RestOptions.FORM_ENCODED)
                ? new UrlEncodedFormEntity(params.entrySet().stream()
                        .map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).collect(Collectors.toList()),
                        StandardCharsets.UTF_8)
                : new StringEntity(MAPPER.writeValueAsString(params), ContentType.APPLICATION_JSON));
        // The body is read to a string inside execute's response handler, so the caller never
        // holds the open response. No entity gives an empty string.
        return this.httpClient.execute(post, response -> Pair.of(response.getCode(),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity())));
    }
}
