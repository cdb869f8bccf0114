/*
 * Makes a client, registers it at the host, and stores the result. generateClient builds the
 * unregistered client, registerNewClient POSTs its name and scope as JSON and returns the issued
 * id and secret, and writeOauthProperties saves that client to the file the BootstrapConf names.
 * Every failure becomes a FatalCommandException with RESOURCE_ERROR, which carries a message for
 * the user.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Registers OAuth clients at a host's client-registration endpoint and writes their OAuth property
 * files.
 */
public class ClientService {

    public static final String REGISTER_PATH = "/oauth/register";
    public static final String DEFAULT_SCOPE = "toolkit";

    private final FileSystem fileSystem;

    public ClientService(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * The client to register, named by the client.name property; the default site's client has no
     * name.
     */
    public ClientBean generateClient(Map<String, String> props, boolean defaultClient) {
        // The id and secret stay null until registerNewClient replaces the client with the
        // server's answer.
        return new ClientBean(defaultClient ? null : props.get("client.name"), null, null, DEFAULT_SCOPE);
    }

    /**
     * Posts the client's metadata as JSON to the registration endpoint and reads the registered
     * client, with its issued id and secret, from the JSON reply.
     */
    public ClientBean registerNewClient(ClientBean client, RemoteConf remoteConf) throws FatalCommandException {
        String endpoint = remoteConf.getProtocol() + "://" + remoteConf.getHost() + REGISTER_PATH;
        // org.json drops a key whose value is null, so the default client, which has no name,
        // sends no client_name.
        JSONObject metadata = new JSONObject().put("client_name", client.getName()).put("scope", client.getScope());
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(metadata.toString()))
                    .build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only the status class: 200 or 201 gives 2 and passes, while
            // 404 gives 4 and ends the command with the body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Registration refused by %s: HTTP %d %s%n",
                        endpoint, response.statusCode(), response.body());
            }
            // getString throws JSONException if client_id or client_secret is missing or not a
            // string. The catch below turns that into a failed registration.
            JSONObject registered = new JSONObject(response.body());
            // The name and scope fall back to what was sent when the reply leaves them out.
            return new ClientBean(registered.optString("client_name", client.getName()), registered.getString("client_id"),
                    registered.getString("client_secret"), registered.optString("scope", client.getScope()));
        } catch (IOException | InterruptedException | IllegalArgumentException | JSONException e) {
            // Also catches the IllegalArgumentException that URI.create throws for a malformed
            // endpoint, and connection failures such as ConnectException, which appear in the
            // message after the endpoint.
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Registration failed at %s: %s%n", endpoint, e);
        }
    }

    /**
     * Writes the client's OAuth property file, the one that the bootstrap configuration names.
     */
    public void writeOauthProperties(ClientBean client, String host, BootstrapConf bootstrapConf) throws FatalCommandException {
        // Properties rejects null values, so the id, secret and scope must be set. A client
        // returned by registerNewClient always has all three.
        Properties properties = new Properties();
        properties.setProperty("host.name", host);
        properties.setProperty("client.id", client.getId());
        properties.setProperty("client.secret", client.getSecret());
        properties.setProperty("scope", client.getScope());
        if (client.getName() != null) {
            properties.setProperty("client.name", client.getName());
        }
        if (client.getRemoteProtocol() != null) {
            properties.setProperty("remote.protocol", client.getRemoteProtocol());
        }
        try {
            // Example: OAuth file "eu.oauth" writes eu.oauth.properties in the configuration
            // directory, replacing any file that is already there.
            fileSystem.writePropertiesFile(bootstrapConf.getConfFileLocation(bootstrapConf.getOAuthFile()), properties, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Cannot write OAuth properties: %s%n", e);
        }
    }
}
