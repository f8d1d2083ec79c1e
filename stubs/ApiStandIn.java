// Stand-in for the remote API and its OAuth2 token endpoint, to run the example against; not the real service.
// Start: java stubs/ApiStandIn.java <port> <client id> <client secret>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the token endpoint and an echo of every other request as JSON for holders of an unexpired
 * issued token. Every failed token request gets 401 invalid_client here, unlike OAuth2, where a
 * missing or unsupported grant_type gets 400 with invalid_request or unsupported_grant_type.
 */
public class ApiStandIn {
    private static final long EXPIRES_IN = 3600;

    public static void main(String[] args) throws Exception {
        final String credentials = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        // Issued tokens and when each expires.
        final Map<String, Instant> tokens = new ConcurrentHashMap<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath();
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            int status = 401;
            String answer = "{\"error\":\"unauthorized\"}";
            if (path.equals("/oauth2/token")) {
                if (method.equals("POST") && auth.equals(credentials)
                        && Arrays.asList(body.split("&")).contains("grant_type=client_credentials")) {
                    final String token = UUID.randomUUID().toString();
                    tokens.put(token, Instant.now().plusSeconds(EXPIRES_IN));
                    status = 200;
                    answer = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN + "}";
                } else {
                    answer = "{\"error\":\"invalid_client\"}";
                }
            } else if (auth.startsWith("Bearer ")
                    && tokens.getOrDefault(auth.substring(7), Instant.MIN).isAfter(Instant.now())) {
                status = 200;
                answer = "{\"method\":" + quote(method) + ",\"path\":" + quote(path) + ",\"body\":" + quote(body) + "}";
            }
            System.out.println(method + " " + path + " -> " + status);
            final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in API listening on http://127.0.0.1:" + args[0]);
    }

    private static String quote(String value) {
        final StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray())
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return quoted.append('"').toString();
    }
}
