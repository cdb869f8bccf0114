/*
 * Builds the site tool's objects once, as implicitly static interface constants. A property
 * service feeds a SiteClient, and that client joins the inherited file system, token manager and
 * other shared objects to form the SiteCLI the tool runs.
 */
package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyService;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyServiceImpl;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.site.cli.SiteCLI;

public interface SiteClasses extends CLIUtilsClasses {

    ClientPropertyService sitePropertyService =
            new ClientPropertyServiceImpl();

    SiteClient siteClient =
            new SiteClientImpl(sitePropertyService, fileSystem);

    ToolCLI siteCLI =
            new SiteCLI(bootstrapConfLoader, workspaceLoader, fileSystem, httpParamManager, siteClient, clientService, tokenManager);
}
