/*
 * Runs an HttpServer on the loopback address for tests. Every request to any path is recorded as a
 * Call, in the order received, before the answer function turns it into a status and body. Tests
 * read calls to check what was sent, and use url() to reach the server. The server starts in the
 * constructor and stops in close.
 */
package almero.connector.commons;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A local server on 127.0.0.1 and a free port: keeps every request and answers with the given function.
 */
public final class TestServer implements AutoCloseable {
    public record Call(String method, URI uri, Headers headers, String body) {
        public String header(String name) {
            return this.headers.getFirst(name);
        }
    }

    public record Answer(int status, String body) {
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer(Function<Call, Answer> answers) throws IOException {
        this(HttpServer.create(), answers);
    }

    public TestServer(HttpServer server, Function<Call, Answer> answers) throws IOException {
        this.server = server;
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests on several threads, which is why calls is a
        // CopyOnWriteArrayList that the test thread can read safely.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The call is stored before the answer function runs, so it is recorded even if that
            // function throws.
            this.calls.add(call);
            final Answer answer = answers.apply(call);
            final byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
            // HttpExchange treats -1 as "no body", while 0 would mean a chunked body, so an empty
            // answer sends -1.
            exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        // Reports https only when an HttpsServer was passed to the second constructor.
        return (this.server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
