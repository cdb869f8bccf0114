/*
 * Makes a RemoteConf, meaning a protocol and a host, from the command line and the workspace. The
 * command line can name the host with --host or -h and the protocol with --remote-protocol. The
 * protocol must be in PROTOCOLS, and ClientPropertyServiceImpl checks against the same set.
 */
package com.bm.xchange.toolkit.cli.remote.http;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

/**
 * The options that say how to reach a remote host, and the RemoteConf made of them.
 */
public class HttpParamManager {

    /**
     * The one list of accepted protocols, compared case-sensitively, so "HTTPS" is refused.
     */
    public static final Set<String> PROTOCOLS = Set.of("http", "https");

    private static final String PROTOCOL_SETTING = "remote.protocol";

    /**
     * Subclasses can add these spellings to their own valid option names, so that the
     * unknown-option check in AbstractToolCLI.run accepts them.
     */
    public Set<String> getValidOptionNames() {
        return Set.of("--host", "-h", "--remote-protocol");
    }

    /**
     * The protocol comes from --remote-protocol, else from the workspace's remote.protocol
     * setting, else it is https.
     */
    public RemoteConf createRemoteConf(SystemConsole console, ProgramInput input, Optional<Workspace> workspace, BootstrapConf bootstrapConf)
            throws InvalidSettingValueException, InvalidInputException, IOException {
        // If --host is given it takes precedence over -h. The host is not checked here, so
        // "--host=" gives an empty host.
        String host = input.getOptionValue("--host", "-h").orElseThrow(() -> new InvalidInputException("Missing host."));
        Optional<String> protocolSetting = workspace.flatMap(w -> w.getSetting(PROTOCOL_SETTING));
        // Example: with no option and remote.protocol=http in the workspace, the protocol is http.
        // With neither, it is https. A given but empty "--remote-protocol=" yields "", which is
        // rejected below.
        String protocol = input.getOptionValue("--remote-protocol").or(() -> protocolSetting).orElse("https");
        if (!PROTOCOLS.contains(protocol)) {
            // The exception names the remote.protocol setting even when the bad value came from
            // the option.
            throw new InvalidSettingValueException(PROTOCOL_SETTING, protocol);
        }
        return new RemoteConf(protocol, host);
    }
}
