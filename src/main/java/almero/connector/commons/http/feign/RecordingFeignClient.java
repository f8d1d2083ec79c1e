package almero.connector.commons.http.feign;

import feign.Client;
import feign.Request;
import feign.Response;
import feign.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feign client that writes every exchange of the wrapped client to a plain text file in a folder:
 * the request's method, URL and body, then the answer's status and body.
 */
public class RecordingFeignClient implements Client {

    @NotNull
    private final Client client;

    @NotNull
    private final Path path;

    /**
     * Simple names of the API interfaces to record; null or empty records all.
     */
    @Nullable
    private final List<String> apiList;

    public RecordingFeignClient(@NotNull Client client, @NotNull Path path) {
        this(client, path, null);
    }

    public RecordingFeignClient(@NotNull Client client, @NotNull Path path, @Nullable List<String> apiList) {
        this.client = client;
        this.path = path;
        this.apiList = apiList;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        final Response response = this.client.execute(request, options);
        final String api = request.requestTemplate().feignTarget().type().getSimpleName();
        if (this.apiList != null && !this.apiList.isEmpty() && !this.apiList.contains(api))
            return response;

        // The body is read once here and handed on to the caller whole.
        final byte[] body = response.body() == null ? new byte[0] : Util.toByteArray(response.body().asInputStream());
        final String record = request.httpMethod() + " " + request.url() + "\n"
                + (request.body() == null ? "" : new String(request.body(), StandardCharsets.UTF_8)) + "\n\n"
                + response.status() + "\n"
                + new String(body, StandardCharsets.UTF_8) + "\n";
        Files.createDirectories(this.path);
        Files.writeString(Files.createTempFile(this.path, api + "-", ".txt"), record);
        return response.toBuilder().body(body).build();
    }
}
