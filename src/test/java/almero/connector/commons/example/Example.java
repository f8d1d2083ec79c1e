package almero.connector.commons.example;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.http.feign.FeignApiBuilder;

/**
 * A connector's part: builds an API client with OAuth2 from its arguments (API URL, client id, client
 * secret), makes one call and prints the answer.
 */
public class Example {
    @Path("/orders")
    public interface OrderApi {
        @POST
        @Consumes("application/json")
        @Produces("application/json")
        Map<String, Object> create(Map<String, Object> order);
    }

    public static void main(String[] args) {
        final OrderApi api = FeignApiBuilder.create(OrderApi.class, new ConnectionConfiguration(Map.of(
                        "connection.url", args[0],
                        "connection.oauth.client_id", args[1],
                        "connection.oauth.client_secret", args[2])))
                .withTokenOrOAuth2Auth()
                .build();
        System.out.println(api.create(Map.of("item", "book")));
    }
}
