package invitationservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the credential service's endpoint invitation API, which cannot be reached: an HTTP
 * server on 127.0.0.1 that takes a POST with basic auth and a JSON body {"endpointId": name} and
 * answers {"invitationCode": code} with a new code for that request. Other credentials get 401.
 */
public class InvitationService implements AutoCloseable {

    private static final String PATH = "/endpoint/invitation";

    private final HttpServer server;
    private final String authorization;

    public InvitationService(String username, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String endpointId = new JSONObject(body).getString("endpointId");
                answer.put("invitationCode", endpointId + "-" + UUID.randomUUID());
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] response = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
