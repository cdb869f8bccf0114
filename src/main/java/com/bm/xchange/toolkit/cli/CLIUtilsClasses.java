/*
 * Builds, once, the objects that every tool shares: one FileSystem that the configuration loader,
 * workspace loader, client service and token manager all use, plus one HttpParamManager. Interface
 * fields are implicitly static and final, so they are set up in declaration order when the
 * interface is first used, and fileSystem has to come before the fields that take it.
 */
package com.bm.xchange.toolkit.cli;

import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManager;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientService;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

/**
 * Interface constants wire the objects that every tool shares, once, at class initialization.
 */
public interface CLIUtilsClasses {

    FileSystem fileSystem =
            new FileSystem();

    BootstrapConfLoader bootstrapConfLoader =
            new BootstrapConfLoader(fileSystem);

    WorkspaceLoader workspaceLoader =
            new WorkspaceLoader(fileSystem);

    HttpParamManager httpParamManager =
            new HttpParamManager();

    ClientService clientService =
            new ClientService(fileSystem);

    TokenManager tokenManager =
            new TokenManager(fileSystem);
}
