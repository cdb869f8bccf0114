/*
 * Stand-in for the OAuth client-registration server, for trying and testing the site tool here; not
 * the real server. It listens on localhost and answers each POST to /oauth/register, whose body is
 * the client's metadata as JSON, with that metadata plus a freshly made client_id and client_secret.
 * Start it with the tool's jar on the class path, for the JSON library:
 *   java -cp target/site-tool-jar-with-dependencies.jar stubs/RegistrationServer.java [port]
 */

import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RegistrationServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/register", exchange -> {
            JSONObject reply;
            int status = 201;
            try (InputStream body = exchange.getRequestBody()) {
                // Any JSON object is echoed whole, unlike a real registration server, which checks
                // metadata and ignores unknown fields.
                reply = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                reply.put("client_id", UUID.randomUUID().toString());
                reply.put("client_secret", UUID.randomUUID().toString());
            } catch (JSONException e) {
                status = 400;
                reply = new JSONObject().put("error", "invalid_client_metadata").put("error_description", e.getMessage());
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.printf("Registration stand-in listening on localhost:%d%n", port);
    }
}
