package com.bm.xchange.toolkit.cli.remote.http.auth.oauth;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;

/**
 * Manages the OAuth token stores, one a host and scope, in the configuration directory.
 */
public class TokenManager {

    private final FileSystem fileSystem;

    public TokenManager(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Deletes the token store of the host and scopes, if there is one. Its name keeps only letters,
     * digits and dashes of both, so it never contains "oauth.properties": localhost:8099 and
     * scope "toolkit" give localhost_8099_toolkit.tokens.
     */
    public void deleteTokenStoreFile(BootstrapConf bootstrapConf, String host, String scopes) throws IOException {
        // Characters outside ASCII letters, digits and dash become "_", including non-ASCII
        // letters. For example, b.com and toolkit give b_com_toolkit.tokens.
        String name = (host + "_" + scopes).replaceAll("[^A-Za-z0-9-]", "_") + ".tokens";
        // An absent store is no error.
        fileSystem.deleteIfExists(bootstrapConf.getConfFileDirectory().resolve(name));
    }
}
