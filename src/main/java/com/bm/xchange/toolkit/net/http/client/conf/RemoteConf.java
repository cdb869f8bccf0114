package com.bm.xchange.toolkit.net.http.client.conf;

/**
 * How to reach a remote host: its name, with a port where it has one, and the protocol.
 */
public class RemoteConf {

    private final String protocol;
    /**
     * Holds no protocol, for example localhost:8099; the protocol is joined in front with "://".
     */
    private final String host;

    public RemoteConf(String protocol, String host) {
        this.protocol = protocol;
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }
}
