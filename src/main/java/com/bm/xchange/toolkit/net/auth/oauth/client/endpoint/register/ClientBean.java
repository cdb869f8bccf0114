package com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register;

/**
 * An OAuth client: its name and scope, and once registered the id and secret that the server
 * issued; the remote protocol is how the toolkit reaches its host.
 */
public class ClientBean {

    private final String name;
    private final String id;
    private final String secret;
    private final String scope;
    /**
     * Set after construction rather than in the constructor. When it is null, remote.protocol is
     * left out of the OAuth file.
     */
    private String remoteProtocol;

    /**
     * Id and secret are null until the server has issued them.
     */
    public ClientBean(String name, String id, String secret, String scope) {
        this.name = name;
        this.id = id;
        this.secret = secret;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getScope() {
        return scope;
    }

    public String getRemoteProtocol() {
        return remoteProtocol;
    }

    public void setRemoteProtocol(String remoteProtocol) {
        this.remoteProtocol = remoteProtocol;
    }
}
