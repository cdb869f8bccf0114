/*
 * Entry point for the site tool: main passes the arguments to the inherited runAsMain, and getCLI
 * returns the shared SiteCLI built in SiteClasses.
 */
package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.spi.ToolMain;

/**
 * Main implementation for the site tool
 */
public class SiteToolMain implements ToolMain {

    public static void main(String args[]) {
        new SiteToolMain().runAsMain(args);
    }

    @Override
    public ToolCLI getCLI() {
        return SiteClasses.siteCLI;
    }
}
